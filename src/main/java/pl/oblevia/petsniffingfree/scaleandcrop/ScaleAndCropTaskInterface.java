package pl.oblevia.petsniffingfree.scaleandcrop;

/**
 * Receives the reports of ScaleAndCropTask on the main thread.
 */
public interface ScaleAndCropTaskInterface {

    void scaleAndCropFinished(Boolean result);

    void scaleAndCropError(String message);

    void scaleAndCropProgress(Integer progress);

}
