/*
 * Holds the fixed catalogue of purchasable items, pairing each store product id string with a
 * marketplace code; every constant here uses "US". `fromSku` scans the constants in declaration
 * order and returns the first whose id and marketplace both equal its arguments, or null when none
 * match.
 */
package com.veldevik.iap;

public enum GoogleIabSku {
    COINS_60000K("60000kcoins", "US"),
    COINS_20000K("20000kcoins", "US"),
    COINS_5000K("5000kcoins", "US"),
    COINS_1500K("1500kcoins", "US"),
    COINS_660K("660kcoins", "US"),
    COINS_300K("300kcoins", "US"),

    GEMS_1000Gems("1000gems", "US"),
    GEMS_400Gems("400gems", "US"),
    GEMS_150Gems("150gems", "US"),
    GEMS_60Gems("60gems", "US"),
    GEMS_30Gems("30gems", "US"),
    GEMS_10Gems("10gems", "US");

    private final String sku;
    private final String availableMarkpetplace;

    /**
     * A null `sku` or `marketplace` never matches, because `equals` on a non-null field returns
     * false, so the result is null.
     */
    public static GoogleIabSku fromSku(String sku, String marketplace) {
        for (GoogleIabSku googleIabSku : values()) {
            if (googleIabSku.sku.equals(sku) && googleIabSku.availableMarkpetplace.equals(marketplace)) {
                return googleIabSku;
            }
        }
        return null;
    }

    public String getSku() {
        return sku;
    }

    public String getAvailableMarketplace() {
        return availableMarkpetplace;
    }

    GoogleIabSku(String sku, String availableMarkpetplace) {
        this.sku = sku;
        this.availableMarkpetplace = availableMarkpetplace;
    }

}
