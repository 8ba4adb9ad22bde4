/*
 * Wraps an incoming Action with typed access to the paging, filter and sort inputs and to the
 * Result, NumberReturned, TotalMatches and UpdateID outputs, so handlers such as
 * BrowseActionHandler need not repeat argument names.
 */
package com.samsung.android.allshare.stack.mediaserver.upnp.action;

import com.samsung.android.allshare.stack.upnp.upnp.Action;

public class ContentRequestAction extends Action {
    private static final String FILTER = "Filter";
    private static final String STARTING_INDEX = "StartingIndex";
    private static final String REQUESTED_COUNT = "RequestedCount";
    private static final String SORT_CRITERIA = "SortCriteria";
    private static final String RESULT = "Result";
    private static final String NUMBER_RETURNED = "NumberReturned";
    private static final String TOTAL_MACHES = "TotalMatches";
    private static final String UPDATE_ID = "UpdateID";

    public ContentRequestAction(Action action) {
        super(action);
    }

    public String getFilter(){
        return getArgumentValue(FILTER);
    }

    public int getStartingIndex(){
        String value = getArgumentValue(STARTING_INDEX);
        // Integer.parseInt throws NumberFormatException for a value that is not a decimal int,
        // e.g. "-" or "1.5", and the exception reaches the caller unhandled here.
        return Integer.parseInt(value);
    }

    public int getRequestedCount(){
        String value = getArgumentValue(REQUESTED_COUNT);
        // Same parsing rule as getStartingIndex; the value is returned as given, with no clamping
        // to the list size.
        return Integer.parseInt(value);
    }

    public String getSortCriteria(){
        return getArgumentValue(SORT_CRITERIA);
    }

    public void setResult(String value){
        setArgumentValue(RESULT, value);
    }

    public void setNumberReturned(int value){
        setArgumentValue(NUMBER_RETURNED, value);
    }

    public void setTotalMaches(int value){
        setArgumentValue(TOTAL_MACHES, value);
    }

    public void setUpdateID(int value){
        setArgumentValue(UPDATE_ID, value);
    }

}
