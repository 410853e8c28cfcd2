package kafka.tier.store;

/*
 * One version of an S3 object, which can be a delete marker.
 * */
public class S3VersionInformation extends VersionInformation {
    private final boolean deleteMarker;

    public S3VersionInformation(String versionId, boolean deleteMarker) {
        super(versionId);
        this.deleteMarker = deleteMarker;
    }

    public boolean isDeleteMarker() {
        return this.deleteMarker;
    }
}
