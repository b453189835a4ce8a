package vallelin.sdk.model;

/**
 * AdType defines the type of the ad.
 * 
 * <p>The XappAds platform categorizes ads into four different types,
 * which are used for analytical purposes.
 * 
 */
public enum AdType {
  /**
   * Declaration order fixes ordinal(); inserting a constant shifts later values.
   */
  BRANDING, ENGAGEMENT, CONVERSION, CUSTOM
}
