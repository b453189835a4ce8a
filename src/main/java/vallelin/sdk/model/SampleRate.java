/*
 * Two audio sample rates, each holding its value in hertz in the public rate field.
 */
package vallelin.sdk.model;

public enum SampleRate {
    KHZ_8000(8000),
    KHZ_16000(16000);

    public int rate;

    SampleRate(int rate) {
        this.rate = rate;
    }
}
