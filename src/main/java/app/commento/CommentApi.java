/*
 * Declares the HTTP endpoints of a comment service for Retrofit. They cover reading the current
 * commenter and the blocked list, loading root and subtree comment lists, creating, deleting and
 * locating comments, blocking and unblocking commenters, issuing a commenter token, renaming, and
 * two GET login callbacks. Most methods take an Origin header plus a request body already held as
 * a String, and return the reply as a String. The nested defaults class holds static bridges that
 * put in a fixed origin when bit 0 of their mask is set, then call the matching interface method
 * on the instance they are given.
 */
package app.commento;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Each method returns an unexecuted Call; nothing is sent until the caller runs execute or enqueue
 * on it, and each Call can be run only once.
 */
public interface CommentApi {
	/**
	 * The origin argument becomes the Origin header and has no default at this level, so a caller
	 * wanting the fixed origin goes through the bridge in the defaults class.
	 */
	@POST("commenter/self")
	Call<String> self(@Header("Origin") String origin, @Body String request);

	@POST("commenter/blockedCommenters")
	Call<String> blockedCommenters(@Header("Origin") String origin, @Body String request);

	@POST("comment/rootlist")
	Call<String> rootCommentList(@Header("Origin") String origin, @Body String request);

	@POST("comment/subtreelist")
	Call<String> subTreeCommentList(@Header("Origin") String origin, @Body String request);

	@POST("comment/delete")
	Call<String> deleteComment(@Header("Origin") String origin, @Body String request);

	@POST("comment/new")
	Call<String> newComment(@Header("Origin") String origin, @Body String request);

	@POST("comment/context")
	Call<String> context(@Header("Origin") String origin, @Body String request);

	@POST("commenter/block")
	Call<String> blockCommenter(@Header("Origin") String origin, @Body String request);

	@POST("commenter/unblock")
	Call<String> unblockCommenter(@Header("Origin") String origin, @Body String request);

	/**
	 * The two login callbacks are GET requests with no Origin header; both tokens travel as query
	 * parameters, and the defaults class has no bridge for them.
	 */
	@GET("oauth/app/huawei_callback?")
	Call<String> loginWithHuawei(@Query("commenterToken") String commenterToken, @Query("idToken") String idToken);

	/**
	 * Unlike the others this returns the raw OkHttp ResponseBody, which the caller must close
	 * after reading so the connection is released.
	 */
	@GET("oauth/app/callback")
	Call<ResponseBody> loginWithGoogle(@Query("commenterToken") String commenterToken, @Query("googleAccessToken") String googleAccessToken);

	/**
	 * Token creation is a GET carrying only the Origin header and no body, so its bridge takes no
	 * request argument.
	 */
	@GET("commenter/token/new")
	Call<String> newToken(@Header("Origin") String origin);

	@POST("commenter/update-name")
	Call<String> updateName(@Header("Origin") String origin, @Body String request);

	// Default-argument bridges: bit 0 of the mask selects the default origin.
	public final static class CommentApiDefaults {
		/**
		 * Bit 0 of mask set means the caller left origin out: mask 1 replaces whatever origin
		 * holds with the fixed origin, while mask 0 forwards origin unchanged, even when it is
		 * null. Higher mask bits are ignored, and request is always passed on as given.
		 */
		public static /* synthetic */ Call<String> self$default(CommentApi commentApi, String origin, String request, int mask, Object obj) {
			// A non-null obj is rejected with UnsupportedOperationException, so callers pass null
			// here.
			if (obj == null) {
				if ((mask & 1) != 0) {
					origin = "http://comments.example";
				}
				return commentApi.self(origin, request);
			}
			throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: self");
		}

		/**
		 * Same rule as the self bridge: mask bit 0 picks the fixed origin, a non-null obj throws,
		 * and the Call comes from blockedCommenters.
		 */
		public static /* synthetic */ Call<String> blockedCommenters$default(CommentApi commentApi, String origin, String request, int mask, Object obj) {
			if (obj == null) {
				if ((mask & 1) != 0) {
					origin = "http://comments.example";
				}
				return commentApi.blockedCommenters(origin, request);
			}
			throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: blockedCommenters");
		}

		public static /* synthetic */ Call<String> rootCommentList$default(CommentApi commentApi, String origin, String request, int mask, Object obj) {
			if (obj == null) {
				if ((mask & 1) != 0) {
					origin = "http://comments.example";
				}
				return commentApi.rootCommentList(origin, request);
			}
			throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: rootCommentList");
		}

		public static /* synthetic */ Call<String> subTreeCommentList$default(CommentApi commentApi, String origin, String request, int mask, Object obj) {
			if (obj == null) {
				if ((mask & 1) != 0) {
					origin = "http://comments.example";
				}
				return commentApi.subTreeCommentList(origin, request);
			}
			throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: subTreeCommentList");
		}

		public static /* synthetic */ Call<String> deleteComment$default(CommentApi commentApi, String origin, String request, int mask, Object obj) {
			if (obj == null) {
				if ((mask & 1) != 0) {
					origin = "http://comments.example";
				}
				return commentApi.deleteComment(origin, request);
			}
			throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: deleteComment");
		}

		public static /* synthetic */ Call<String> newComment$default(CommentApi commentApi, String origin, String request, int mask, Object obj) {
			if (obj == null) {
				if ((mask & 1) != 0) {
					origin = "http://comments.example";
				}
				return commentApi.newComment(origin, request);
			}
			throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: newComment");
		}

		public static /* synthetic */ Call<String> context$default(CommentApi commentApi, String origin, String request, int mask, Object obj) {
			if (obj == null) {
				if ((mask & 1) != 0) {
					origin = "http://comments.example";
				}
				return commentApi.context(origin, request);
			}
			throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: context");
		}

		public static /* synthetic */ Call<String> blockCommenter$default(CommentApi commentApi, String origin, String request, int mask, Object obj) {
			if (obj == null) {
				if ((mask & 1) != 0) {
					origin = "http://comments.example";
				}
				return commentApi.blockCommenter(origin, request);
			}
			throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: blockCommenter");
		}

		public static /* synthetic */ Call<String> unblockCommenter$default(CommentApi commentApi, String origin, String request, int mask, Object obj) {
			if (obj == null) {
				if ((mask & 1) != 0) {
					origin = "http://comments.example";
				}
				return commentApi.unblockCommenter(origin, request);
			}
			throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: unblockCommenter");
		}

		/**
		 * The only bridge without a request argument, matching newToken; with mask 0 the given
		 * origin, possibly null, is sent.
		 */
		public static /* synthetic */ Call<String> newToken$default(CommentApi commentApi, String origin, int mask, Object obj) {
			if (obj == null) {
				if ((mask & 1) != 0) {
					origin = "http://comments.example";
				}
				return commentApi.newToken(origin);
			}
			throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: newToken");
		}

		/**
		 * Like every bridge, this one only settles the origin and builds the Call from updateName
		 * without running it.
		 */
		public static /* synthetic */ Call<String> updateName$default(CommentApi commentApi, String origin, String request, int mask, Object obj) {
			if (obj == null) {
				if ((mask & 1) != 0) {
					origin = "http://comments.example";
				}
				return commentApi.updateName(origin, request);
			}
			throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: updateName");
		}
	}
}
