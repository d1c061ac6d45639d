package com.melberex.model;

/**
 * 微博信息
 */
public class WeiBoObject extends WeiBoListObject {

}
