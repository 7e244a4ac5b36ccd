/*
 * Stand-in for the Naver Cafe SDK's articles adapter, which no registry here serves: only its sort
 * orders.
 */
package com.naver.plug.cafe.ui.articles;

public class ArticlesAdapter {
    public enum SORT_BY { NEWEST, ACC }
}
