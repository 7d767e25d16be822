package pl.oblevia.petsniffingfree.crosspromo;

public class CrossPromoConsts {

    /**
     * App-private file holding the serialized CrossPromoSet.
     */
    public static final String dataFilename = "set.data";
    public static final String endpointUrl = "https://crosspromo.example/crosspromo";
    /**
     * Used as the path segment of the data URL.
     */
    public static final String appId = "wp-petsniffingfree";

}
