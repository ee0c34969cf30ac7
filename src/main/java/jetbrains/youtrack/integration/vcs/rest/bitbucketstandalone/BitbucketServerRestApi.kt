/*
 * Declares the Bitbucket Server REST 1.0 endpoints as a Retrofit interface;
 * BitbucketStandaloneRest builds an implementation and executes each returned Call. Every path is
 * formed from repoType and repoOwner, plus the repository slug for per-repository calls. Replies
 * are bound to the DTOs in this package, and paged listings come wrapped in
 * BitBucketStandalonePage.
 */
package jetbrains.youtrack.integration.vcs.rest.bitbucketstandalone

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface BitbucketServerRestApi {
    /**
     * ping calls this with limit 1 because it only uses the response status.
     */
    @GET("/rest/api/1.0/{repoType}/{repoOwner}/repos")
    fun listRepos(
            @Path("repoType") repoType: String,
            @Path("repoOwner") repoOwner: String,
            @Query("limit") limit: Int): Call<BitBucketStandalonePage<BitbucketStandaloneRepository>>

    @GET("/rest/api/1.0/application-properties")
    fun version(): Call<BitbucketStandaloneVersion>

    @GET("/rest/api/1.0/{repoType}/{repoOwner}/repos/{repositorySlug}/commits/{commitId}")
    fun getCommit(@Path("repoType") repoType: String,
                  @Path("repoOwner") repoOwner: String,
                  @Path("repositorySlug") repo: String,
                  @Path("commitId") commitHash: String): Call<BitbucketStandaloneCommit>

    /**
     * Retrofit omits a null query value, so a null since sends no lower bound; start is the paging
     * offset and defaults to 0.
     */
    @GET("/rest/api/1.0/{repoType}/{repoOwner}/repos/{repositorySlug}/commits")
    fun getCommits(@Path("repoType") repoType: String,
                   @Path("repoOwner") repoOwner: String,
                   @Path("repositorySlug") repo: String,
                   @Query("since") since: String?,
                   @Query("until") until: String,
                   @Query("start") start: Int = 0): Call<BitBucketStandalonePage<BitbucketStandaloneCommit>>
    /**
     * Posts the webhook and returns the created one, whose id the caller keeps.
     */
    @POST("/rest/api/1.0/{repoType}/{repoOwner}/repos/{repositorySlug}/webhooks")
    fun createHook(@Path("repoType") repoType: String,
                   @Path("repoOwner") repoOwner: String,
                   @Path("repositorySlug") repo: String,
                   @Body request: BitbucketStandaloneWebhook): Call<BitbucketStandaloneWebhook>
    /**
     * The reply body is typed Any because the caller only passes the response to check.
     */
    @DELETE("/rest/api/1.0/{repoType}/{repoOwner}/repos/{repositorySlug}/webhooks/{hookId}")
    fun deleteHook(@Path("repoType") repoType: String,
                   @Path("repoOwner") repoOwner: String,
                   @Path("repositorySlug") repo: String,
                   @Path("hookId") hookId: String): Call<Any>
}
