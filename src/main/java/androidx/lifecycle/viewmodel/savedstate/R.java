package androidx.lifecycle.viewmodel.savedstate;

public final class R {
	private R() {}

	@SuppressWarnings("unused")
	public static final class id {
		public static final int view_tree_saved_state_registry_owner = 0x7f050083;
		public static final int view_tree_view_model_store_owner = 0x7f050084;

		private id() {}
	}
}
