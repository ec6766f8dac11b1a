/*
 * String helpers for tests. They provide literal substring replacement, conversion of a file
 * wildcard pattern into a regular expression, and the length of a shared prefix, compared exactly
 * or ignoring case.
 */
package com.milavel.himalaya.service.message.testhelper;

public class StringUtility
{
  public String replace(String text, String sSearch, String sReplace)
  {
    int startPos = 0;
    int foundPos = 0;

    StringBuffer result = new StringBuffer();
    foundPos = text.indexOf(sSearch, startPos);

    // Matches are found left to right without overlap. For example, replace("aaa", "aa", "b")
    // matches at 0, resumes at 2 and returns "ba".
    while (foundPos >= 0)
    {
      result.append(text.substring(startPos, foundPos));
      result.append(sReplace);
      startPos = foundPos + sSearch.length();

      foundPos = text.indexOf(sSearch, startPos);
    }

    result.append(text.substring(startPos));

    return result.toString();
  }

  public String filePatternToRegExp(String str)
  {
    // Backslashes are escaped first, so backslashes added by later steps are not doubled. Then ?
    // becomes any single character and * any run of characters. For example, "a*.txt" becomes
    // "a.*\.txt".
    str = replace(str,"\\","\\\\");
    str = replace(str,".","\\.");
    str = replace(str,"+","\\+");
    str = replace(str,"[","\\[");
    str = replace(str,"]","\\]");
    str = replace(str,"(","\\(");
    str = replace(str,")","\\)");
    str = replace(str,"^","\\^");
    str = replace(str,"$","\\$");
    // ? is replaced before *, and neither replacement adds a character that a later step would
    // change again.
    str = replace(str,"?",".");
    str = replace(str,"*",".*");

    return str;
  }

  public int getMatchingIndex (String s1, String s2) {
    return compareStrings (s1, s2, false);
  }

  public int getMatchingIndexIgnoreCase (String s1, String s2) {
    return compareStrings (s1, s2, true);
  }

  /**
   * Returns the index of the last position where both strings agree, or -1 if the first characters
   * differ. For example, "abXd" and "abcd" give 1, and "abc" and "abcde" give 2.
   */
  private int compareStrings (String s1, String s2, boolean ignoreCase) {
    int shortestLength = (s1.length () <= s2.length ()) ? s1.length () : s2.length ();

    for (int i = 0; i < shortestLength; i++) {
      if (ignoreCase) {
        // Comparing one-character substrings lets equalsIgnoreCase decide case-insensitive
        // equality for each position.
        if (!s1.substring (i, i + 1).equalsIgnoreCase (s2.substring (i, i + 1)))
          return i - 1;
      }
      else
      {
        if (s1.charAt(i) != s2.charAt(i))
          return i - 1;
      }
    }
    return shortestLength - 1;
  }


}
