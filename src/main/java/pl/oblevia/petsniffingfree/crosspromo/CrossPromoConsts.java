package pl.oblevia.petsniffingfree.crosspromo;

public class CrossPromoConsts {

    /**
     * App-private file holding the serialized CrossPromoSet.
     */
    public static final String dataFilename = "set.data";
    /**
     * The system property crosspromo.endpoint points the app at another server, such as the
     * stand-in in stubs/.
     */
    public static final String endpointUrl = System.getProperty("crosspromo.endpoint",
            "https://crosspromo.example/crosspromo");
    /**
     * Used as the path segment of the data URL.
     */
    public static final String appId = "wp-petsniffingfree";

}
