package jetbrains.youtrack.integration.github.persistence

/**
 * The Bitbucket Cloud server, stored as "BitBucketServer".
 */
typealias XdBitBucketServer = XdBitBucketCloudServer
