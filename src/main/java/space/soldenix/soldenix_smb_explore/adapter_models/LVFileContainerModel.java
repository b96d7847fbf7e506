package space.soldenix.soldenix_smb_explore.adapter_models;

/**
 * One row of the file list: a file or a folder, and its name.
 */
public class LVFileContainerModel {
    private boolean isFile;
    private String title;

    public LVFileContainerModel(boolean isFile, String title) {
        this.isFile = isFile;
        this.title = title;
    }

    public boolean isFile() {
        return isFile;
    }

    public String getTitle() {
        return title;
    }
}
