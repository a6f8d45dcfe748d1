package com.vallemex.common;

/**
 * Holds the target market value, which is read elsewhere.
 */
public class MarketConfig {

    // 등록 대상 마켓 구분값
    public static final int market = 0 ; 
    
}
