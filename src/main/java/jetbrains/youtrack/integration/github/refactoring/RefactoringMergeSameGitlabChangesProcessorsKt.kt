package jetbrains.youtrack.integration.github.refactoring
