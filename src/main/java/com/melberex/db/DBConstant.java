/*
 * Holds the table and column names shared by DbHelper, which builds the schema from them, and by
 * helpers such as BrandDB and DiscountDB, which read and write rows with them. ID and UPDATE_TIME
 * are columns of every table, and the rest are grouped per table under the marker comments. The
 * string values, not the constant names, are what the database stores. Changing a value changes
 * the SQL issued against files created with the old name.
 */
package com.melberex.db;

public class DBConstant {
    /**
     * Integer primary key of every table, so SQLite assigns it on insert when no value is given.
     */
    public static final String ID = "id";

    /**
     * Present in every table. BrandDB writes a preference timestamp here and DiscountDB writes the
     * current time in milliseconds.
     */
    public static final String UPDATE_TIME = "update_time";

    // nav ============================================================
    public static final String NAV_TABLE = "nav_table";
    public static final String NAV_NAME = "nav_name";
    public static final String NAV_NAME_EN = "nav_name_en";
    public static final String NAV_TYPE = "nav_type";
    public static final String NAV_TYPE_VALUE = "nav_type_value";
    // fav ============================================================
    public static final String FAV_TABLE = "fav_table";
    public static final String FAV_DEAL_ID = "fav_deal_id";

    // subscribe ============================================================
    public static final String SUBSCRIBE_TABLE = "subscribe_table";
    public static final String SUBSCRIBE_ID = "subscribe_id";
    public static final String SUBSCRIBE_NAME = "subscribe_name";
    /**
     * This value and the next one lack the subscribe_ prefix used by this table's other columns.
     * Code must use the constants, not guessed strings.
     */
    public static final String SUBSCRIBE_DEAL_IDS = "deal_ids";
    public static final String SUBSCRIBE_SHOW_COUNT = "deal_show_count";

    // brand============================================================
    public static final String BRAND_TABLE = "brand_table";
    public static final String BRAND_ID = "brand_id";
    public static final String BRAND_NAME = "brand_name";
    public static final String BRAND_CHAR = "brand_char";

    // store============================================================
    public static final String STORE_TABLE = "store_table";
    public static final String STORE_ID = "store_id";
    public static final String STORE_NAME = "store_name";
    public static final String STORE_CHAR = "store_char";

    // discount============================================================
    public static final String DISCOUNT_TABLE = "discount_table";
    public static final String DISCOUNT_ID = "discount_id";
    public static final String DISCOUNT_TITLE = "discount_title";
    public static final String DISCOUNT_SUB_TITLE = "discount_sub_title";
    public static final String DISCOUNT_IMG = "discount_img";
    public static final String DISCOUNT_PRICE = "discount_price";
    public static final String DISCOUNT_MARKET_PRICE = "discount_market_price";
    public static final String DISCOUNT_DISCOUNT = "discount_discount";
    /**
     * The value is spelled differently from the constant name. onUpgrade does not drop the
     * discount table, so an existing table keeps whatever column name it was created with.
     */
    public static final String DISCOUNT_STORE_NAME = "disocunt_store_name";
    public static final String DISCOUNT_POST_TIME = "discount_post_time";
    public static final String DISCOUNT_IS_CREDIT_CARD = "discount_is_credit_card";
    public static final String DISCOUNT_LIKE_COUNT = "discount_like_count";
    public static final String DISCOUNT_IS_LIKE = "discount_is_like";
    public static final String DISCOUNT_TYPE = "discount_type";
}
