// the texts that the user interface shows
public final class UiStrings {
	/**
	 * This is also the title of mainList at the roots.
	 */
	public static final String rootsTitle = "Memory cards";
	// ends with "/" so that FileBrowser lists it first among the roots' folders
	public static final String jumpLabel = "Books/";
	/**
	 * The guide's label as the jump list shows it.
	 */
	public static final String bookLabel = "BookReader guide";
	public static final String txtOnlyLabel = "Only .txt files";
	public static final String charReplaceLabel = "Replace characters";
}
