package kafka.restore;

/*
 * Settings of a restore.
 * */
public class RestoreConfig {
    // Port of every broker's internal restore REST server; settable so a caller can point it elsewhere.
    public static int kafkaInternalRestServerPort = 8090;
}
