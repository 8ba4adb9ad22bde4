/*
 * Parses a UPnP search-criteria string and filters content objects with it.
 * checkSearchCriteriaSyntax tokenizes the string, groups the tokens into SearchCriteria entries
 * (parentheses, "and"/"or", or property-operator-value triples) and reorders them into postfix.
 * search then checks that each property has a capability in SEARCHCAP_LIST and evaluates the
 * postfix list on each object with a boolean stack. SEARCHCAP_LIST is one static list filled in
 * the static block. needSearch and getSearchItemTypes read a postfix list to tell whether it asks
 * for more than media types, and which types it asks for.
 */
package com.samsung.android.allshare.stack.mediaserver.upnp.object;

import com.samsung.android.allshare.stack.mediaserver.upnp.object.search.AllSearchCap;
import com.samsung.android.allshare.stack.mediaserver.upnp.object.search.ISearchCap;
import com.samsung.android.allshare.stack.mediaserver.upnp.object.search.IdSearchCap;
import com.samsung.android.allshare.stack.mediaserver.upnp.object.search.SearchCriteria;
import com.samsung.android.allshare.stack.mediaserver.upnp.object.search.TitleSearchCap;
import com.samsung.android.allshare.stack.mediaserver.upnp.object.search.UPnPClassSearchCap;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public final class ContentSearcher {
    /**
     * Search capabilities kept in order and looked up by property name with a linear scan.
     */
    private static class SearchCapList extends ArrayList<ISearchCap> {
        private static final long serialVersionUID = -3449431786393835326L;

        public SearchCapList() {
            // do nothing
        }

        public ISearchCap getSearchCap(int n) {
            return get(n);
        }

        /**
         * Returns the first capability whose getPropertyName equals propName exactly and
         * case-sensitively, or null when none matches or propName is null.
         */
        public ISearchCap getSearchCap(String propName) {
            if (propName != null) {
                int nLists = size();
                for (int n = 0; n < nLists; n++) {
                    ISearchCap searchCap = getSearchCap(n);
                    if (propName.compareTo(searchCap.getPropertyName()) == 0)
                        return searchCap;
                }
                return null;
            } else {
                return null;
            }
        }
    }

    /**
     * Shared by all callers. Its order sets which of two equal names is found first and the order
     * of names in getSearchCapabilities.
     */
    public static final SearchCapList SEARCHCAP_LIST = new SearchCapList();

    /**
     * START is between tokens, PAREN just after a parenthesis, WORD inside an unquoted word,
     * QUOTWORD inside double quotes, and ESCAPECHAR just after a backslash in quotes.
     */
    private static enum TokenState {
        START, PAREN, WORD, QUOTWORD, ESCAPECHAR
    }

    public enum SearchContentType {
        AUDIO, IMAGE, VIDEO, WILD_CARD, UNKNOWN
    }

    static {
        SEARCHCAP_LIST.add(new AllSearchCap());
        SEARCHCAP_LIST.add(new IdSearchCap());
        SEARCHCAP_LIST.add(new TitleSearchCap());
        SEARCHCAP_LIST.add(new UPnPClassSearchCap());
    }

    private ContentSearcher() {
    }

    private static char ESCAPE_CHAR = '\\';
    private static char DQUOTE = '\"';
    private static String PARENS = "()";

    /**
     * Returns true at the first entry that is not an isDerivedFrom criterion whose value contains
     * "video", "audio" or "image". A list made only of such media-type criteria, or an empty list,
     * gives false.
     */
    public static boolean needSearch(ArrayList<SearchCriteria> postfixSearchList) {
        for (SearchCriteria searchCriteria : postfixSearchList) {
            if (!((searchCriteria.isDerivedFrom()) && (searchCriteria.getValue().contains("video")
                    || searchCriteria.getValue().contains("audio") || searchCriteria.getValue().contains("image"))))
                return true;
        }
        return false;
    }

    /**
     * Adds each media type named by an isDerivedFrom criterion at most once, in the order first
     * seen. Each value is tested for audio, then video, then image, and adds only the first type
     * not yet seen. Example: "object.item.videoItem" then "object.item.audioItem" gives [VIDEO,
     * AUDIO].
     */
    public static ArrayList<SearchContentType> getSearchItemTypes(ArrayList<SearchCriteria> postfixSearchList) {
        ArrayList<SearchContentType> result = new ArrayList<SearchContentType>();
        boolean checkAudio = false, checkVideo = false, checkImage = false;

        for (SearchCriteria searchCriteria : postfixSearchList) {
            if (searchCriteria.isDerivedFrom()) {
                if (!checkAudio && searchCriteria.getValue().contains("audio")) {
                    result.add(SearchContentType.AUDIO);
                    checkAudio = true;
                } else if (!checkVideo && searchCriteria.getValue().contains("video")) {
                    result.add(SearchContentType.VIDEO);
                    checkVideo = true;
                } else if (!checkImage && searchCriteria.getValue().contains("image")) {
                    result.add(SearchContentType.IMAGE);
                    checkImage = true;
                }
            }
        }

        // Finding no type and finding all three both mean no type limit, so the list becomes the
        // single WILD_CARD entry.
        if ((result.size() <= 0) || (checkAudio && checkVideo && checkImage)) {
            result.clear();
            result.add(SearchContentType.WILD_CARD);
        }

        return result;
    }

    /**
     * Returns null for a null or empty criteria list, or when a criterion names a property with no
     * capability. Otherwise it returns a new list of the contents that compare accepts, in their
     * original order.
     */
    public static List<ObjectProperty> search(List<ObjectProperty> contents,
            ArrayList<SearchCriteria> postfixSearchList) {
        List<ObjectProperty> searchResult = null;

        if (postfixSearchList == null || postfixSearchList.isEmpty()) {
            return searchResult;
        }

        if (isSupported(postfixSearchList)) {
            searchResult = new ArrayList<ObjectProperty>();
            for (ObjectProperty content : contents) {
                if (compare(content, postfixSearchList)) {
                    searchResult.add(content);
                }
            }
        } else {
            searchResult = null;
        }
        return searchResult;
    }

    /**
     * Splits sc with a character state machine. Characters in wChars separate words, each
     * parenthesis is its own token, and double-quoted text becomes one token without its quotes. A
     * backslash outside quotes, a quote inside a word or after a parenthesis, or a bad escape
     * makes the result null. Example, with a space in wChars: title contains "a b" and (x) gives
     * title, contains, a b, and, (, x, ).
     */
    private static ArrayList<String> tokenizeSearchCriteria(String sc, String wChars) {
        ArrayList<String> tokenVec = new ArrayList<String>();
        StringBuffer sBuffer = null;
        TokenState state = TokenState.START;

        char c;
        for (int i = 0; i < sc.length(); i++) {
            c = sc.charAt(i);

            switch (state) {
            case START:
                sBuffer = new StringBuffer();
                if (c == ESCAPE_CHAR) {
                    return null;
                } else if (c == DQUOTE) {
                    state = TokenState.QUOTWORD;
                } else if (wChars.indexOf(c) != -1) {
                    state = TokenState.START;
                } else if (PARENS.indexOf(c) != -1) {
                    state = TokenState.PAREN;
                    if ((c == ')') && (i == (sc.length() - 1))) {
                        sBuffer.append(c);
                        tokenVec.add(sBuffer.toString());
                        sBuffer = null;
                    } else {
                        tokenVec.add("" + c);
                    }
                } else {
                    state = TokenState.WORD;
                    sBuffer.append(c);
                }
                break;
            case PAREN:
                if (c == ESCAPE_CHAR) {
                    return null;
                } else if (c == DQUOTE) {
                    return null;
                } else if (wChars.indexOf(c) != -1) {
                    state = TokenState.START;
                } else if (PARENS.indexOf(c) != -1) {
                    state = TokenState.PAREN;
                    tokenVec.add("" + c);
                } else {
                    state = TokenState.WORD;
                    if (sBuffer != null)
                        sBuffer.append(c);
                }
                break;
            case WORD:
                if (c == ESCAPE_CHAR) {
                    return null;
                } else if (c == DQUOTE) {
                    return null;
                } else if (wChars.indexOf(c) != -1) {
                    state = TokenState.START;
                    if ((tokenVec != null) && (sBuffer != null))
                        tokenVec.add(sBuffer.toString());
                    sBuffer = null;
                } else if (PARENS.indexOf(c) != -1) {
                    state = TokenState.PAREN;
                    if ((tokenVec != null) && (sBuffer != null)) {
                        tokenVec.add(sBuffer.toString());
                        sBuffer = null;
                        tokenVec.add("" + c);
                    }
                } else {
                    state = TokenState.WORD;
                    if (sBuffer != null)
                        sBuffer.append(c);
                }
                break;
            // Inside quotes, separators and parentheses are plain characters, and only a backslash
            // or the closing quote changes state.
            case QUOTWORD:
                if (c == ESCAPE_CHAR) {
                    state = TokenState.ESCAPECHAR;
                } else if (c == DQUOTE) {
                    // The closing quote adds the buffer even when it is empty, so "" gives an
                    // empty-string token.
                    state = TokenState.START;
                    if ((tokenVec != null) && (sBuffer != null))
                        tokenVec.add(sBuffer.toString());
                    sBuffer = null;
                } else if (wChars.indexOf(c) != -1) {
                    state = TokenState.QUOTWORD;
                    if (sBuffer != null)
                        sBuffer.append(c);
                } else if (PARENS.indexOf(c) != -1) {
                    state = TokenState.QUOTWORD;
                    if (sBuffer != null)
                        sBuffer.append(c);
                } else {
                    state = TokenState.QUOTWORD;
                    if (sBuffer != null)
                        sBuffer.append(c);
                }
                break;
            // Only a backslash or a double quote may follow a backslash, and only the escaped
            // character is kept in the word.
            case ESCAPECHAR:
                if (c == ESCAPE_CHAR) {
                    state = TokenState.QUOTWORD;
                    if (sBuffer != null)
                        sBuffer.append(c);
                } else if (c == DQUOTE) {
                    state = TokenState.QUOTWORD;
                    if (sBuffer != null)
                        sBuffer.append(c);
                } else if (wChars.indexOf(c) != -1) {
                    return null;
                } else if (PARENS.indexOf(c) != -1) {
                    return null;
                } else {
                    return null;
                }
                break;
            default:
                return null;
            }
        }

        // A trailing word is still emitted, and so is an unterminated quoted word. The empty
        // buffer that trailing whitespace or a closing parenthesis leaves is not a token.
        if (sBuffer != null && sBuffer.length() > 0) {
            tokenVec.add(sBuffer.toString());
        }

        // Null rather than an empty list marks input with no tokens, and checkSearchCriteriaSyntax
        // then returns null.
        if (tokenVec.size() <= 0) {
            tokenVec = null;
        }
        return tokenVec;
    }

    /**
     * Reorders the infix entries into postfix with an operator stack. Operands go straight to
     * output, ")" pops back to its "(", and leftover operators are drained at the end. "and" and
     * "or" have equal precedence and group left to right. Example: A and B or C gives A B and C
     * or. An unmatched parenthesis or any exception gives null.
     */
    private static ArrayList<SearchCriteria> convertPostfix(ArrayList<SearchCriteria> infix) {
        ArrayList<SearchCriteria> postfix = new ArrayList<SearchCriteria>();

        Stack<SearchCriteria> stack = new Stack<SearchCriteria>();
        try {
            for (SearchCriteria crit : infix) {
                if (crit.isLeftParentheses()) {
                    stack.push(crit);
                } else if (crit.isRightParentheses()) {
                    boolean foundLeft = false;
                    while (stack.isEmpty() == false) {
                        SearchCriteria top = stack.pop();
                        if (top.isLeftParentheses()) {
                            foundLeft = true;
                            break;
                        } else
                            postfix.add(top);
                    }
                    // unmatched right parenthesis
                    if (!foundLeft) {
                        return null;
                    }
                } else if (crit.isLogic()) {
                    if (stack.isEmpty() == false) {
                        SearchCriteria top = stack.pop();
                        if (top.isLogic()) {
                            postfix.add(top);
                        } else {
                            stack.push(top);
                        }
                    }
                    stack.push(crit);
                } else {
                    postfix.add(crit);
                }
            }
            // end for
            while (stack.isEmpty() == false) {
                SearchCriteria top = stack.pop();
                if (top.isLeftParentheses() || top.isRightParentheses()) {
                    return null;
                } else {
                    postfix.add(top);
                }
            }
            return postfix;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Evaluates the postfix list for one object. Each criterion with a known capability pushes its
     * match, each logic entry pops two results and pushes their AND or OR, and the last value
     * popped is the answer. setResult writes each outcome into the list passed in. Any exception,
     * such as popping an empty stack, gives false.
     */
    private static boolean compare(ObjectProperty conNode, ArrayList<SearchCriteria> searchList) {
        Stack<Boolean> stack = new Stack<Boolean>();

        try {
            for (SearchCriteria searchCri : searchList) {
                if (searchCri.isLogic()) {
                    boolean right = stack.pop();
                    boolean left = stack.pop();
                    if (searchCri.isLogicalAND())
                        stack.push(right && left);
                    else
                        stack.push(right || left);
                } else {
                    String property = searchCri.getProperty();
                    // Marked true and skipped, so nothing is pushed for this entry.
                    if (property == null) {
                        searchCri.setResult(true);
                        continue;
                    }

                    ISearchCap searchCap = SEARCHCAP_LIST.getSearchCap(property);

                    if (searchCap != null) {
                        boolean cmpResult = searchCap.compare(searchCri, conNode);
                        searchCri.setResult(cmpResult);
                        stack.push(cmpResult);
                    } else {
                        searchCri.setResult(true);
                    }
                }
            }

            return stack.pop();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Joins the property names with commas in list order and drops the trailing comma. An empty
     * list gives an empty string.
     */
    public static String getSearchCapabilities() {
        StringBuffer sb = new StringBuffer();
        for (ISearchCap searchCap : SEARCHCAP_LIST) {
            sb.append(searchCap.getPropertyName());
            sb.append(",");
        }
        if (sb.length() > 0)
            sb.deleteCharAt(sb.length() - 1);
        return sb.toString();
    }

    /**
     * An entry with a null property finds no capability, so it also makes this false.
     */
    private static boolean isSupported(List<SearchCriteria> searchList) {
        for (SearchCriteria criteria : searchList) {
            if (criteria.isLogic() || criteria.isParentheses()) {
                continue;
            }

            String property = criteria.getProperty();
            ISearchCap searchCap = SEARCHCAP_LIST.getSearchCap(property);
            if (searchCap == null) {
                return false;
            }
        }

        return true;
    }

    public static ArrayList<SearchCriteria> checkSearchCriteriaSyntax(String sc) {
        ArrayList<SearchCriteria> searchList = new ArrayList<SearchCriteria>();
        if (sc == null) {
            return searchList;
        } else {
            if (sc.equals("@refID exists false"))
                sc = "*";
        }

        if (!(sc.equals("*") || (sc.length() == 0))) {
            ArrayList<String> tokenList = tokenizeSearchCriteria(sc, SearchCriteria.WCHARS);
            if (tokenList != null) {
                searchList = createSearchList(tokenList);
            } else {
                return null;
            }

            if (searchList != null) {
                searchList = convertPostfix(searchList);
            } else {
                return null;
            }

            if (searchList == null) {
                return null;
            }
        } else {
            SearchCriteria searchCri = new SearchCriteria();
            searchCri.setProperty("*");
            searchCri.setOperation("exists");
            searchCri.setValue("true");
            searchList.add(searchCri);
        }

        return searchList;
    }

    private static ArrayList<SearchCriteria> createSearchList(ArrayList<String> tokenList) {
        String token;
        ArrayList<SearchCriteria> searchList = new ArrayList<SearchCriteria>();

        for (int i = 0; i < tokenList.size(); i++) {
            token = tokenList.get(i);
            if (token.equals("(") || token.equals(")")) {
                SearchCriteria searchCri = new SearchCriteria();
                searchCri.setParentheses(token);
                searchList.add(searchCri);
            } else if (token.equals("and") || token.equals("or")) {
                SearchCriteria searchCri = new SearchCriteria();
                searchCri.setLogic(token);
                searchList.add(searchCri);
            } else {
                String prop = token;
                i++;
                if (i >= tokenList.size())
                    return null;
                String binOp = tokenList.get(i);
                i++;
                if (i >= tokenList.size())
                    return null;
                String value = tokenList.get(i);

                SearchCriteria searchCri = new SearchCriteria();
                if (prop.equals("@refID") && binOp.equals("exists") && value.equals("false")) {
                    searchCri.setProperty("*");
                    searchCri.setOperation("exists");
                    searchCri.setValue("true");
                } else {
                    searchCri.setProperty(prop);
                    searchCri.setOperation(binOp);
                    searchCri.setValue(value);
                }
                searchList.add(searchCri);
            }
        }

        return searchList;
    }
}
