/*
 * Wraps the Retrofit `CommentApi` in blocking calls to the comments server. Most methods fill a
 * request builder, turn it into a JSON string with `JsonHelpers`, send it synchronously, log the
 * status code, and parse a 2xx text body back into a result type through its `fromJson`. The
 * Retrofit service is built once in the constructor and shared by every method; no other state is
 * kept between calls. An error status, an empty body or a `SerializationException` comes back as
 * null (or false for `callback`). Only `callback` and `huaweiCallback` also catch `IOException`,
 * so the other methods let network errors reach their callers.
 */
package app.commento

import com.jakewharton.retrofit2.converter.kotlinx.serialization.asConverterFactory
import commentoapi.BlockRequest
import commentoapi.BlockResult
import commentoapi.BlockedCommentersRequest
import commentoapi.BlockedCommentersResponse
import commentoapi.CommentListRequest
import commentoapi.CommentListResponse
import commentoapi.CommentRef
import commentoapi.DeleteRequest
import commentoapi.DeleteResult
import commentoapi.NameUpdateRequest
import commentoapi.NameUpdateResult
import commentoapi.PostRequest
import commentoapi.PostResult
import commentoapi.RequestContextRequest
import commentoapi.SelfRequest
import commentoapi.SubTreeRequest
import commentoapi.TokenResult
import commentoapi.UnblockRequest
import commentoapi.UserResult
import app.R
import app.core.AppHolder
import app.core.BuildConfig
import app.core.CrashReporter
import app.debug2.Localizer
import app.prompt.Log2
import network.HttpClientProvider
import rs.lib.mp.json.JsonHelpers
import retrofit2.Retrofit
import retrofit2.converter.scalars.ScalarsConverterFactory
import okhttp3.MediaType.Companion.toMediaType
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import java.io.IOException

/**
 * Each instance builds its own service, and construction reads the base URL from resources through
 * `AppHolder.context`, so that context must be ready before the first instance is made.
 */
class CommentoWebClient {
    /**
     * Proxy that Retrofit generates from the `CommentApi` interface; it is assigned once in `init`
     * and used by every request method.
     */
    private val webService: CommentApi

    init {
        // `ignoreUnknownKeys` lets responses carry fields the models lack without failing, and
        // `isLenient` accepts relaxed JSON such as unquoted keys and string values.
        val json = Json {
            ignoreUnknownKeys = true
            isLenient = true
        }
        val mediaType = "application/json".toMediaType()
        // Retrofit asks converter factories in the order they are added, so any String parameter
        // or return type in `CommentApi` is handled as plain text by the scalars converter before
        // the JSON converter is tried.
        val retrofit = Retrofit.Builder()
            .client(HttpClientProvider.getClient())
            .baseUrl(AppHolder.context.getString(R.string.comments_api_url))
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(json.asConverterFactory(mediaType))
            .build()
        // `create()` only builds the proxy; nothing is sent until a method calls `execute()`.
        webService = retrofit.create(CommentApi::class.java)
    }

    /**
     * Sends the token, `commenterHex` and `commentHex` to the block endpoint and returns the
     * parsed `BlockResult`, or null on an error status, an empty body or a parse failure.
     */
    fun blockCommenter(token: String, commenterHex: String, commentHex: String): BlockResult? {
        val blockRequest = BlockRequest().apply {
            setToken(token)
            setCommenterHex(commenterHex)
            setCommentHex(commentHex)
        }.build()


        // The request model is serialized here, so the service receives a ready JSON string
        // instead of an object for its converter.
        val requestBody = JsonHelpers.toJsonString(blockRequest)

        // `run` only scopes the call so that the value of the if/else below becomes the method's
        // return value.
        return run {
            // `execute()` is synchronous and blocks the calling thread until the reply arrives; an
            // `IOException` from a network failure is not caught in this method.
            val response = CommentApi.CommentApiDefaults.`blockCommenter$default`(webService, null, requestBody, 1, null).execute()
            Log2.info("CommentoWebClient", "blockCommenter: response code=${response.code()}")
            // `isSuccessful` covers status codes 200 to 299; a 403, for example, takes the else
            // branch and yields null.
            if (response.isSuccessful) {
                try {
                    // A null body gives null through `let`; a `SerializationException` from
                    // parsing or `fromJson` is caught below, but valid JSON that is not an object
                    // fails the cast with a `ClassCastException`, which is not caught.
                    response.body()?.let { body ->
                        val value = JsonHelpers.parseJson(body)
                        BlockResult.fromJson(value as JsonObject)
                    }
                } catch (e: SerializationException) {
                    Log2.error("CommentoWebClient", "deleteComment: error parsing response")
                    null
                }
            } else {
                // `string()` reads and consumes the error body; it is only logged, and the caller
                // still gets null.
                response.errorBody()?.let {
                    Log2.info("CommentoWebClient", "blockCommenter: error ${it.string()}")
                }
                null
            }
        }
    }

    /**
     * Fetches the list of blocked commenters for the token, with the same success and failure
     * handling as `blockCommenter`.
     */
    fun blockedCommenters(token: String): BlockedCommentersResponse? {

        val request = BlockedCommentersRequest().apply {
            setToken(token)
        }.build()


        val requestBody = JsonHelpers.toJsonString(request)

        return run {
            val response = CommentApi.CommentApiDefaults.`blockedCommenters$default`(webService, null, requestBody, 1, null).execute()
            Log2.info("CommentoWebClient", "blockedCommenters: response code=${response.code()}")
            if (response.isSuccessful) {
                try {
                    response.body()?.let { body ->
                        val value = JsonHelpers.parseJson(body)
                        BlockedCommentersResponse.fromJson(value as JsonObject)
                    }
                } catch (e: SerializationException) {
                    Log2.error("CommentoWebClient", "deleteComment: error parsing response")
                    null
                }
            } else {
                response.errorBody()?.let {
                    Log2.info("CommentoWebClient", "blockedCommenters: error ${it.string()}")
                }
                null
            }
        }
    }

    /**
     * Sends the commenter token and a Google token to the login endpoint and reports only whether
     * the status was 2xx; the body is never read on success.
     */
    fun callback(commenterToken: String, googleToken: String): Boolean {
        return try {
            val response = webService.loginWithGoogle(
                commenterToken,
                googleToken
            ).execute()

            Log2.info("CommentoWebClient", "callback: response code=${response.code()}")

            if (response.isSuccessful) {
                true
            } else {
                response.errorBody()?.let {
                    Log2.info("CommentoWebClient", "callback: error ${it.string()}")
                }
                false
            }
        } catch (e: IOException) {
            Log2.info("CommentoWebClient", "callback: $e")
            e.printStackTrace()
            false
        }
    }

    /**
     * Deletes the comment `commentHex` using the token and returns the parsed `DeleteResult`, or
     * null on an error status, an empty body or a parse failure.
     */
    fun deleteComment(token: String, commentHex: String): DeleteResult? {

        val deleteRequest = DeleteRequest().apply {
            setToken(token)
            setCommentHex(commentHex)
        }.build()


        val requestBody = JsonHelpers.toJsonString(deleteRequest)

        return run {
            val response = CommentApi.CommentApiDefaults.`deleteComment$default`(webService, null, requestBody, 1, null).execute()
            Log2.info("CommentoWebClient", "deleteComment: response code=${response.code()}")
            if (response.isSuccessful) {
                try {
                    response.body()?.let { body ->
                        val value = JsonHelpers.parseJson(body)
                        DeleteResult.fromJson(value as JsonObject)
                    }
                } catch (e: SerializationException) {
                    Log2.error("CommentoWebClient", "deleteComment: error parsing response")
                    null
                }
            } else {
                response.errorBody()?.let {
                    Log2.info("CommentoWebClient", "deleteComment: error ${it.string()}")
                }
                null
            }
        }
    }

    /**
     * Same login flow as `callback` but with a Huawei ID token, and it returns the parsed
     * `NameUpdateResult` instead of a flag.
     */
    fun huaweiCallback(commenterToken: String, idToken: String): NameUpdateResult? {
        // This try wraps both the call and the parsing, so a `SerializationException` and an
        // `IOException` each end in null.
        return try {
            val response = webService.loginWithHuawei(
                commenterToken,
                idToken
            ).execute()

            Log2.info("CommentoWebClient", "huaweiCallback: response code=${response.code()}")

            if (response.isSuccessful) {
                response.body()?.let { body ->
                    val value = JsonHelpers.parseJson(body)
                    NameUpdateResult.fromJson(value as JsonObject)
                }
            } else {
                response.errorBody()?.let {
                    Log2.info("CommentoWebClient", "huaweiCallback: error ${it.string()}")
                }
                null
            }
        } catch (e: SerializationException) {
            Log2.error("CommentoWebClient", "huaweiCallback: error parsing response")
            null
        } catch (e: IOException) {
            Log2.info("CommentoWebClient", "huaweiCallback: $e")
            e.printStackTrace()
            null
        }
    }

    /**
     * Requests a fresh token without sending any body; the result is null on an error status, an
     * empty body or a parse failure.
     */
    fun newToken(): TokenResult? {
        return run {
            val response = CommentApi.CommentApiDefaults.`newToken$default`(webService, null, 1, null).execute()
            Log2.info("CommentoWebClient", "newToken: response code=${response.code()}")
            if (response.isSuccessful) {
                try {
                    response.body()?.let { body ->
                        val value = JsonHelpers.parseJson(body)
                        TokenResult.fromJson(value as JsonObject)
                    }
                } catch (e: SerializationException) {
                    Log2.error("CommentoWebClient", "newToken: error parsing response")
                    null
                }
            } else {
                response.errorBody()?.let {
                    Log2.info("CommentoWebClient", "newToken: error ${it.string()}")
                }
                null
            }
        }
    }

    /**
     * Posts the comment text under `path` as a reply to `parentCommentHex`, tagged with the
     * language code of the current locale.
     */
    fun postComment(
    token: String,
    path: String,
    comment: String,
    parentCommentHex: String,
    ): PostResult? {
        val newComment =
            PostRequest().apply {
                // `checkNotNull` throws `IllegalStateException` when `Localizer.locale` is null,
                // before any request is built or sent.
                setLanguage(Localizer.getLanguageCode(checkNotNull(Localizer.locale)))
                setToken(token)
                setPath(path)
                setComment(comment)
                setParentCommentHex(parentCommentHex)
            }.build()


        val requestBody = JsonHelpers.toJsonString(newComment)

        return run {
            val response = CommentApi.CommentApiDefaults.`newComment$default`(webService, null, requestBody, 1, null).execute()
            Log2.info("CommentoWebClient", "self: response code=${response.code()}")
            if (response.isSuccessful) {
                try {
                    response.body()?.let { body ->
                        val value = JsonHelpers.parseJson(body)
                        PostResult.fromJson(value as JsonObject)
                    }
                } catch (e: SerializationException) {
                    Log2.error("CommentoWebClient", "postComment: error parsing response")
                    null
                }
            } else {
                response.errorBody()?.let {
                    Log2.info("CommentoWebClient", "self: error ${it.string()}")
                }
                null
            }
        }
    }

    /**
     * Looks up the `CommentRef` for one comment; unlike the other requests here, this one carries
     * no token.
     */
    fun requestContext(commentHex: String): CommentRef? {
        val request =
            RequestContextRequest().apply {
                setCommentHex(commentHex)
            }.build()

        val requestBody = JsonHelpers.toJsonString(request)

        return run {
            val response = CommentApi.CommentApiDefaults.`context$default`(webService, null, requestBody, 1, null).execute()

            Log2.info("CommentoWebClient", "requestContext: response code=${response.code()}")

            if (response.isSuccessful) {
                try {
                    response.body()?.let { body ->
                        val value = JsonHelpers.parseJson(body)
                        CommentRef.fromJson(value as JsonObject)
                    }
                } catch (e: SerializationException) {
                    Log2.error("CommentoWebClient", "requestContext: error parsing response")
                    null
                }
            } else {
                response.errorBody()?.let {
                    Log2.info("CommentoWebClient", "requestContext: error ${it.string()}")
                }
                null
            }
        }
    }

    /**
     * Fetches one page of top-level comments for `path`, in the order given by `sort`, which
     * defaults to "newest".
     */
    fun rootCommentList(
        token: String,
        path: String,
        page: Int,
        pageSize: Int,
        sort: String = "newest",
    ): CommentListResponse? {
        // Debug builds fail fast; release builds only report and go on
        if (page < 0) {
            // In debug builds `error()` throws `IllegalStateException`; in release builds page =
            // -1 is recorded and the request still goes out with page -1. A page of zero passes
            // the check.
            val msg = "Negative page number - $page"
            if (BuildConfig.DEBUG) error(msg) else CrashReporter.recordException(IllegalArgumentException(msg))
        }
        // The same rule applies to `pageSize`; a `pageSize` of zero passes and is sent as it is.
        if (pageSize < 0) {
            val msg = "Negative page size - $pageSize"
            if (BuildConfig.DEBUG) error(msg) else CrashReporter.recordException(IllegalArgumentException(msg))
        }

        val listRequest =
            CommentListRequest().apply {
                setToken(token)
                setPath(path)
                setPage(page)
                setPageSize(pageSize)
                setSort(sort)
            }.build()

        val requestBody = JsonHelpers.toJsonString(listRequest)

        return run {
            val response = CommentApi.CommentApiDefaults.`rootCommentList$default`(webService, null, requestBody, 1, null).execute()

            Log2.info("CommentoWebClient", "rootCommentList: response code=${response.code()}")

            if (response.isSuccessful) {
                try {
                    response.body()?.let { body ->
                        val value = JsonHelpers.parseJson(body)
                        CommentListResponse.fromJson(value as JsonObject)
                    }
                } catch (e: SerializationException) {
                    Log2.error("CommentoWebClient", "rootCommentList: error parsing response")
                    null
                }
            } else {
                response.errorBody()?.let {
                    Log2.info("CommentoWebClient", "rootCommentList: error ${it.string()}")
                }
                null
            }
        }
    }

    /**
     * Fetches the user behind the token; `SelfRequest` takes the token in its constructor instead
     * of through a setter.
     */
    fun getSelf(token: String): UserResult? {
        val selfRequest = SelfRequest(token).build()

        val requestBody = JsonHelpers.toJsonString(selfRequest)
        return run {
            val response = CommentApi.CommentApiDefaults.`self$default`(webService, null, requestBody, 1, null).execute()
            Log2.info("CommentoWebClient", "self: response code=${response.code()}")
            if (response.isSuccessful) {
                try {
                    response.body()?.let { body ->
                        val value = JsonHelpers.parseJson(body)
                        UserResult.fromJson(value as JsonObject)
                    }
                } catch (e: SerializationException) {
                    Log2.error("CommentoWebClient", "self: error parsing response")
                    null
                }
            } else {
                response.errorBody()?.let {
                    Log2.info("CommentoWebClient", "self: error ${it.string()}")
                }
                null
            }
        }
    }

    /**
     * Fetches the replies under `parentHex` on `path` and parses them into the same
     * `CommentListResponse` type as `rootCommentList`, so callers can handle both lists the same
     * way.
     */
    fun subTreeCommentList(
        token: String,
        path: String,
        parentHex: String,
    ): CommentListResponse? {
        val listRequest =
            SubTreeRequest().apply {
                setToken(token)
                setPath(path)
                setParentHex(parentHex)
            }.build()

        val requestBody = JsonHelpers.toJsonString(listRequest)

        return run {
            val response = CommentApi.CommentApiDefaults.`subTreeCommentList$default`(webService, null, requestBody, 1, null).execute()

            Log2.info("CommentoWebClient", "subTreeCommentList: response code=${response.code()}")

            if (response.isSuccessful) {
                try {
                    response.body()?.let { body ->
                        val value = JsonHelpers.parseJson(body)
                        CommentListResponse.fromJson(value as JsonObject)
                    }
                } catch (e: SerializationException) {
                    Log2.error("CommentoWebClient", "subTreeCommentList: error parsing response")
                    null
                }
            } else {
                response.errorBody()?.let {
                    Log2.info("CommentoWebClient", "subTreeCommentList: error ${it.string()}")
                }
                null
            }
        }
    }

    /**
     * Sends only the token and `commenterHex` to the unblock endpoint and parses the reply as a
     * `NameUpdateResult`.
     */
    fun unblockCommenter(
        token: String,
        commenterHex: String,
    ): NameUpdateResult? {
        val deleteRequest =
            UnblockRequest().apply {
                setToken(token)
                setCommenterHex(commenterHex)
            }.build()


        val requestBody = JsonHelpers.toJsonString(deleteRequest)

        return run {
            val response = CommentApi.CommentApiDefaults.`unblockCommenter$default`(webService, null, requestBody, 1, null).execute()
            Log2.info("CommentoWebClient", "unblockCommenter: response code=${response.code()}")
            if (response.isSuccessful) {
                try {
                    response.body()?.let { body ->
                        val value = JsonHelpers.parseJson(body)
                        NameUpdateResult.fromJson(value as JsonObject)
                    }
                } catch (e: SerializationException) {
                    Log2.error("CommentoWebClient", "deleteComment: error parsing response")
                    null
                }
            } else {
                response.errorBody()?.let {
                    Log2.info("CommentoWebClient", "unblockCommenter: error ${it.string()}")
                }
                null
            }
        }
    }

    /**
     * Sends a new display name for the commenter identified by `commenterToken`; the result is
     * null on an error status, an empty body or a parse failure.
     */
    fun updateName(
        commenterToken: String,
        name: String,
    ): NameUpdateResult? {
        val nameUpdateRequest =
            NameUpdateRequest().apply {
                setCommenterToken(commenterToken)
                setName(name)
            }.build()


        val requestBody = JsonHelpers.toJsonString(nameUpdateRequest)


        return run {
            val response = CommentApi.CommentApiDefaults.`updateName$default`(webService, null, requestBody, 1, null).execute()
            Log2.info("CommentoWebClient", "updateName: response code=${response.code()}")
            if (response.isSuccessful) {
                try {
                    response.body()?.let { body ->
                        val value = JsonHelpers.parseJson(body)
                        NameUpdateResult.fromJson(value as JsonObject)
                    }
                } catch (e: SerializationException) {
                    Log2.error("CommentoWebClient", "updateName: error parsing response")
                    null
                }
            } else {
                response.errorBody()?.let {
                    Log2.info("CommentoWebClient", "updateName: error ${it.string()}")
                }
                null
            }
        }
    }
}
