package app.commento;

import e5.d0_2;

import u5.t_2;

/**
 * Each call sends an Origin header, and most POST a raw string body, with the result returned as a
 * plain string. Calls go through the same-named members of the nested defaults class when the
 * origin is left to its default.
 */
public interface CommentApi {
	@u5.o_2("commenter/self")
	s5.b_2<String> self(@u5.i_2("Origin") String origin, @u5.a_2 String request);

	@u5.o_2("commenter/blockedCommenters")
	s5.b_2<String> blockedCommenters(@u5.i_2("Origin") String origin, @u5.a_2 String request);

	@u5.o_2("comment/rootlist")
	s5.b_2<String> rootCommentList(@u5.i_2("Origin") String origin, @u5.a_2 String request);

	@u5.o_2("comment/subtreelist")
	s5.b_2<String> subTreeCommentList(@u5.i_2("Origin") String origin, @u5.a_2 String request);

	@u5.o_2("comment/delete")
	s5.b_2<String> deleteComment(@u5.i_2("Origin") String origin, @u5.a_2 String request);

	@u5.o_2("comment/new")
	s5.b_2<String> newComment(@u5.i_2("Origin") String origin, @u5.a_2 String request);

	@u5.o_2("comment/context")
	s5.b_2<String> context(@u5.i_2("Origin") String origin, @u5.a_2 String request);

	@u5.o_2("commenter/block")
	s5.b_2<String> blockCommenter(@u5.i_2("Origin") String origin, @u5.a_2 String request);

	@u5.o_2("commenter/unblock")
	s5.b_2<String> unblockCommenter(@u5.i_2("Origin") String origin, @u5.a_2 String request);

	/**
	 * Login callbacks pass both tokens as query parameters. They send no Origin header, so they
	 * have no default bridge.
	 */
	@u5.f_2("oauth/app/huawei_callback?")
	s5.b_2<String> loginWithHuawei(@t_2("commenterToken") String commenterToken, @t_2("idToken") String idToken);

	/**
	 * Unlike the other calls, this one returns the body type from the imported package rather than
	 * a string.
	 */
	@u5.f_2("oauth/app/callback")
	s5.b_2<d0_2> loginWithGoogle(@t_2("commenterToken") String commenterToken, @t_2("googleAccessToken") String googleAccessToken);

	/**
	 * This is the only GET call that takes an Origin. It sends no body, so its bridge has no
	 * request parameter.
	 */
	@u5.f_2("commenter/token/new")
	s5.b_2<String> newToken(@u5.i_2("Origin") String origin);

	@u5.o_2("commenter/update-name")
	s5.b_2<String> updateName(@u5.i_2("Origin") String origin, @u5.a_2 String request);

	// Default-argument bridges: bit 0 of the mask selects the default origin.
	public final static class CommentApiDefaults {
		/**
		 * The bridge methods below share one contract. Bit 0 of mask set means the caller left
		 * origin out, so the default host replaces whatever was passed. A non-null obj marks a
		 * super call, which always throws.
		 */
		public static /* synthetic */ s5.b_2 self$default(CommentApi commentApi, String origin, String request, int mask, Object obj) {
			if (obj == null) {
				if ((mask & 1) != 0) {
					origin = "http://comments.example";
				}
				return commentApi.self(origin, request);
			}
			throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: self");
		}

		public static /* synthetic */ s5.b_2 blockedCommenters$default(CommentApi commentApi, String origin, String request, int mask, Object obj) {
			if (obj == null) {
				if ((mask & 1) != 0) {
					origin = "http://comments.example";
				}
				return commentApi.blockedCommenters(origin, request);
			}
			throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: blockedCommenters");
		}

		public static /* synthetic */ s5.b_2 rootCommentList$default(CommentApi commentApi, String origin, String request, int mask, Object obj) {
			if (obj == null) {
				if ((mask & 1) != 0) {
					origin = "http://comments.example";
				}
				return commentApi.rootCommentList(origin, request);
			}
			throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: rootCommentList");
		}

		public static /* synthetic */ s5.b_2 subTreeCommentList$default(CommentApi commentApi, String origin, String request, int mask, Object obj) {
			if (obj == null) {
				if ((mask & 1) != 0) {
					origin = "http://comments.example";
				}
				return commentApi.subTreeCommentList(origin, request);
			}
			throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: subTreeCommentList");
		}

		public static /* synthetic */ s5.b_2 deleteComment$default(CommentApi commentApi, String origin, String request, int mask, Object obj) {
			if (obj == null) {
				if ((mask & 1) != 0) {
					origin = "http://comments.example";
				}
				return commentApi.deleteComment(origin, request);
			}
			throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: deleteComment");
		}

		public static /* synthetic */ s5.b_2 newComment$default(CommentApi commentApi, String origin, String request, int mask, Object obj) {
			if (obj == null) {
				if ((mask & 1) != 0) {
					origin = "http://comments.example";
				}
				return commentApi.newComment(origin, request);
			}
			throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: newComment");
		}

		public static /* synthetic */ s5.b_2 context$default(CommentApi commentApi, String origin, String request, int mask, Object obj) {
			if (obj == null) {
				if ((mask & 1) != 0) {
					origin = "http://comments.example";
				}
				return commentApi.context(origin, request);
			}
			throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: context");
		}

		public static /* synthetic */ s5.b_2 blockCommenter$default(CommentApi commentApi, String origin, String request, int mask, Object obj) {
			if (obj == null) {
				if ((mask & 1) != 0) {
					origin = "http://comments.example";
				}
				return commentApi.blockCommenter(origin, request);
			}
			throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: blockCommenter");
		}

		public static /* synthetic */ s5.b_2 unblockCommenter$default(CommentApi commentApi, String origin, String request, int mask, Object obj) {
			if (obj == null) {
				if ((mask & 1) != 0) {
					origin = "http://comments.example";
				}
				return commentApi.unblockCommenter(origin, request);
			}
			throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: unblockCommenter");
		}

		/**
		 * With no request argument, bit 0 still maps to origin, the first defaultable parameter.
		 */
		public static /* synthetic */ s5.b_2 newToken$default(CommentApi commentApi, String origin, int mask, Object obj) {
			if (obj == null) {
				if ((mask & 1) != 0) {
					origin = "http://comments.example";
				}
				return commentApi.newToken(origin);
			}
			throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: newToken");
		}

		public static /* synthetic */ s5.b_2 updateName$default(CommentApi commentApi, String origin, String request, int mask, Object obj) {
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
