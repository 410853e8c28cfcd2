package kafka.tier.store;

/*
 * One version of an object in the object store.
 * */
public class VersionInformation {
    private final String versionId;

    public VersionInformation(String versionId) {
        this.versionId = versionId;
    }

    public String getVersionId() {
        return this.versionId;
    }
}
