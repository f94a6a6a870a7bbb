/*
 * Builds a board search query from a search Intent. fromIntent returns null unless parseIntent
 * finds app data with a query, and buildQueryString turns the chosen field and text into sfl and
 * stx parameters.
 */
package net.misator.app.clian.support;

import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class SearchParams {
    private String boardTable;
    private int searchField;
    private String searchText;
    
    private SearchParams() {}
    
    public static SearchParams fromIntent(Intent intent) {
        SearchParams params = new SearchParams();
        if (!params.parseIntent(intent)) {
            return null;
        }
        return params;
    }
    
    public boolean parseIntent(Intent intent) {
        boolean isSearch = false;
        final Bundle appData = intent.getBundleExtra(SearchManager.APP_DATA);
        if (appData != null) {
            // 검색어와 함께 게시판 정보가 전달된 경우
            boardTable = appData.getString("bo_table");
            searchField = 0; // 제목
            // A query from the search widget always searches titles. Otherwise the data URI
            // carries the field as its first digit and the text after it, so "1foo" searches field
            // 1 for "foo".
            searchText = intent.getStringExtra(SearchManager.QUERY);
            if (searchText == null) {
                // Search widget에서 바로 시작한 검색이 아닌 경우
                Uri data = intent.getData();
                if (data == null) return false;
                String query = data.toString();
                // A first character that isn't a digit throws NumberFormatException here.
                searchField = Integer.parseInt(query.substring(0, 1));
                searchText = query.substring(1);
            }
            if (searchText != null) {
                isSearch = true;
            }
        }
        return isSearch;
    }
    
    public String getBoardTable() {
        return boardTable;
    }
    
    public String getSearchText() {
        return searchText;
    }
    
    public String buildQueryString() {
        String queryString = "&sfl=";
        // A field outside 0–5 leaves sfl empty; field 0 with text "a b" gives
        // "&sfl=wr_subject&stx=a%20b".
        switch(searchField) {
        case 0:
            queryString += "wr_subject";
            break;
        case 1:
            queryString += Uri.encode("wr_subject||wr_content");
            break;
        case 2:
            queryString += "wr_name,1";
            break;
        case 3:
            queryString += "mb_id,1";
            break;
        case 4:
            queryString += "wr_name,0";
            break;
        case 5:
            queryString += "mb_id,0";
            break;
        }
        return queryString + "&stx=" + Uri.encode(searchText);
    }
}
