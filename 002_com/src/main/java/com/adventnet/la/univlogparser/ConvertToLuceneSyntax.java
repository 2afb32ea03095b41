/*
 * Rewrites a whitespace-separated search criteria string into Lucene query syntax; the input can
 * hold column names, comparators, AND/OR, brackets, quoted phrases, comma lists and ranges.
 * convert walks the tokens once, carrying a pending column name and comparator from token to
 * token. It hands each finished clause to appendToCriteria, or to handleRangeCriteria when a
 * bracketed range appears. Values given without a column are searched across default columns
 * chosen by getColumnNamesBasedOnCriteriaType or, for ranges, by LogTypeSpecificColumnList.
 * Instance fields are only read after construction, per-call state lives in convert's locals, and
 * the result is wrapped in one outer pair of parentheses.
 */
package com.adventnet.la.univlogparser;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConvertToLuceneSyntax {

  /**
   * Used with matches(), so a token is an operator only when it is wholly AND or OR, in any case;
   * the whitespace prefix cannot occur because tokens are split on whitespace.
   */
  private Pattern andorPattern = Pattern.compile("(?:(?i)\\s?(AND|OR))");

  /**
   * With matches() it detects a token that is only a comparator; with find() it locates the first
   * comparator inside a token such as "SOURCE>=5". The two-character forms are listed before "=",
   * "<" and ">" so that "!=" or ">=" is not read as a shorter comparator.
   */
  private Pattern comparatorsPattern = Pattern.compile("(?:^|\\s?)(!=|=|<=|>=|<|>)");

  /**
   * Matches a run of one or more round or square brackets; a second find() on the same matcher
   * locates a later run, which is how convert tells "(x" from "(x)".
   */
  private Pattern bracePattern = Pattern.compile("(?:^|\\s?)(\\(|\\)|\\[|\\])+");

  /**
   * Added to the default search columns only when a free-text value looks numeric.
   */
  private List<String> numberDefaultCols =  Arrays.asList(new String[] {"EVENTID"});

  /**
   * Default columns for a value given without a column, unless the value is long enough to be sent
   * to MESSAGE alone.
   */
  private List<String> stringBasedDefaultCols = Arrays.asList(new String[] {"FACILITY","SOURCE","USERNAME","PROCESSNAME","TYPE","MESSAGE","HOSTNAME"});

  /**
   * Digits with at most one "*" or "?" followed by optional digits, e.g. "4624", "46*" or "4?24";
   * such values count as numeric.
   */
  private Pattern numberWithSingleWildCard = Pattern.compile("\\d+(?:\\*|\\?)?\\d*");

  private Pattern onlyNumber = Pattern.compile("\\d+");
  
  /**
   * A double-quoted value with a "*" inside, e.g. "\"disk full*\""; appendToCriteria uses it to
   * decide the useAnd grouping for multi-word values.
   */
  private Pattern doubleQuotePlusAsterix = Pattern.compile("\\\"(?:[^\\*]+)\\*(?:[^\\\"]*)\\\"");
  
  /**
   * Created lazily by getInstance and kept for the life of the class.
   */
  private static ConvertToLuceneSyntax converter = null;

  private static final Logger LOGGER =
    Logger.getLogger(ConvertToLuceneSyntax.class.getName());

  private ConvertToLuceneSyntax() {}

  /**
   * Synchronized so that concurrent first calls cannot each build their own instance.
   */
  public static synchronized ConvertToLuceneSyntax getInstance() {
    if(converter == null) {
      converter = new ConvertToLuceneSyntax();
    }
    return converter;
  }

  public String convert(String inputString) {

    long start = System.currentTimeMillis();
    LOGGER.finer("ConvertToLuceneSyntax.convert() Input Criteria is " + inputString);
    StringBuilder convertedString = new StringBuilder();
    // Splits on whitespace only, so quoted phrases and bracketed groups arrive in pieces and the
    // branches below rejoin them.
    StringTokenizer stk = new StringTokenizer(inputString);

    // columnName waits for a comparator and value; if it is flushed with no value, it is emitted
    // as a free-text term over the default columns. comparator holds a comparator seen as its own
    // token.
    String columnName = null, comparator = null;

    while(stk.hasMoreTokens()){
      String tokenToProcess = stk.nextToken();
      LOGGER.log(Level.FINE,"ConvertToLuceneSyntax.convert() token to process is " + tokenToProcess );
      Matcher andorMatcher = andorPattern.matcher(tokenToProcess);
      // Before an operator, a pending column that never got a value is emitted as a free-text
      // term, so "SOURCE AND x" searches for SOURCE as a word.
      if(andorMatcher.matches()) {
        if(columnName != null) {
          appendToCriteria(null,null,columnName,convertedString);
          columnName = null;
        }
        convertedString.append(" ");
        convertedString.append(tokenToProcess.toUpperCase());
        convertedString.append(" ");
        continue;
      }
      Matcher comparatorsMatcher = comparatorsPattern.matcher(tokenToProcess);
      if(comparatorsMatcher.matches()) {
        comparator = tokenToProcess;
        continue;
      }
      Matcher braceMatcher = bracePattern.matcher(tokenToProcess);
      if(braceMatcher.matches()) {
        // A lone "[" starts a range only if the input also has a "]"; handleRangeCriteria then
        // consumes the following tokens itself.
        if("[".equals(tokenToProcess) && inputString.indexOf("]") > 0) {
          LOGGER.log(Level.FINE,"abt to process range criteria with column name -->"+columnName + " and comparator -->"+comparator);
          handleRangeCriteria(stk,convertedString,null,columnName,comparator);
          continue;
        }
        // A ")" that closes a group while a column name is still waiting for a comparator emits
        // that name as free text before the parenthesis.
        if(tokenToProcess.equals(")") && columnName != null && comparator == null ) {
          appendToCriteria(null,null,columnName,convertedString);
          convertedString.append(tokenToProcess);
          columnName = null;
        } else {
          convertedString.append(tokenToProcess);
        }
        continue;
      }
      boolean startsWithDoubleQuotes = tokenToProcess.startsWith("\"");
      boolean endsWithDoubleQuotes = tokenToProcess.endsWith("\"");

      // The length check keeps a lone quote character out of this branch, so it is handled below
      // as an opening quote.
      if(startsWithDoubleQuotes && endsWithDoubleQuotes && tokenToProcess.trim().length() > 1) {
        if(columnName != null && comparator == null) { 
          appendToCriteria(null,null,columnName,convertedString);
        }
        appendToCriteria(columnName,comparator,tokenToProcess,convertedString);
        columnName = null;
        comparator = null;
        continue;
      } 
      // An opening quote without a closing one in the same token: following tokens are joined with
      // single spaces until one ends with a quote or the tokens run out, so "\"disk" "full\""
      // gives "\"disk full\"".
      if(startsWithDoubleQuotes) {
        int lastIndexOfDoubleQuotes = tokenToProcess.lastIndexOf("\"");
        String value = tokenToProcess;
        if(lastIndexOfDoubleQuotes == 0) {
          StringBuilder valueWithInDoubleQuotes = new StringBuilder(tokenToProcess);
          while(stk.hasMoreTokens()) {
            String nextToken = stk.nextToken();
            valueWithInDoubleQuotes.append(" ");
            valueWithInDoubleQuotes.append(nextToken);
            if(nextToken.trim().endsWith("\"")) {
              break;
            }
          }
          value = valueWithInDoubleQuotes.toString();
        }
        int closeBraceIndex = value.indexOf(")");
        int endingDoubleQuotes = value.lastIndexOf("\"");
        // A ")" after the closing quote belongs to the query grouping, not the phrase: for
        // "\"abc\")" the value becomes "\"abc\"" and " ) " is written after the clause.
        if(closeBraceIndex > 0 && closeBraceIndex > endingDoubleQuotes ) {
          value = value.substring(0, closeBraceIndex);
        }
        if(columnName != null && comparator == null) { 
          appendToCriteria(null,null,columnName,convertedString);
        }
        appendToCriteria(columnName,comparator,value,convertedString);
        if(closeBraceIndex > 0 && closeBraceIndex > endingDoubleQuotes) {
          convertedString.append(" ) ");
        }
        columnName = null;
        comparator = null;
        continue;

      }
      // Reached for tokens that mix text with a comparator or bracket, such as "SOURCE=abc",
      // "(SOURCE=abc)", "=[10" or "abc)".
      boolean comparatorExists = comparatorsMatcher.find();
      boolean braceExists = braceMatcher.find();
      if(comparatorExists || braceExists) {
        // A comparator inside the token replaces any pending one; a token with only brackets keeps
        // the pending comparator.
        comparator = comparatorExists ? comparatorsMatcher.group(1) : comparator;
        int indexOfSquareBrace = tokenToProcess.indexOf("[");
        LOGGER.log(Level.FINE,"inside comparator | brace exists check ... ");
        // A "[" within the first three characters, e.g. "=[10" or ">=[10", starts a range. The
        // text after the comparator is passed as the range start, so "=[10 TO 20]" becomes " [10
        // TO 20]".
        if(indexOfSquareBrace >= 0 && indexOfSquareBrace < 3) {
          tokenToProcess = comparatorExists ? tokenToProcess.substring(tokenToProcess.indexOf(comparator) + comparator.length()):tokenToProcess;
          handleRangeCriteria(stk,convertedString,tokenToProcess,columnName,comparator);
          columnName = null;
          continue;
        }
        int braceStartIndex = braceExists ? braceMatcher.start() : -1;
        String tokenWithoutBrace = tokenToProcess.trim();
        boolean startsWithBrace = braceStartIndex == 0; 
        // When the token starts with a bracket, it counts as bracketed on both sides only if a
        // second bracket run exists. Otherwise any bracket found is taken to be a trailing one,
        // since it is not at position 0.
        boolean endsWithBrace = startsWithBrace ? braceMatcher.find() : braceExists;
        if(endsWithBrace && startsWithBrace) {
          // Drops the first character and everything from the last occurrence of the closing run,
          // so "(SOURCE=abc)" yields "SOURCE=abc".
          tokenWithoutBrace = tokenToProcess.substring(braceStartIndex+1, tokenToProcess.lastIndexOf(braceMatcher.group(1)));
        } else if(braceExists) {
          tokenWithoutBrace = startsWithBrace ? tokenToProcess.substring(braceStartIndex+1) : tokenToProcess.substring(0, braceStartIndex);
        }
         
        if(comparatorExists) {
          // Index in the original token, brackets included; the branches below use it on
          // tokenWithoutBrace, which lines up only when no leading bracket was stripped.
          int comparatorIndex = comparatorsMatcher.start();
          boolean startsWithComparator = comparatorIndex == 0;
          boolean endsWithComparator = comparatorIndex == tokenToProcess.length();
          String criteria = null;
          // A comparator that is not at the token start means the token carries its own column, so
          // an earlier column still waiting is emitted as free text first.
          if(!startsWithComparator && columnName != null) {
            appendToCriteria(null,null,columnName,convertedString);
            columnName = null;
          }
          // A token that opens a group and has a comparator but no closing bracket, such as
          // "(SOURCE=", records the column and opens the group; the value is taken from later
          // tokens.
          if(!endsWithBrace && startsWithBrace){
            if(!startsWithComparator) {
              columnName = tokenWithoutBrace.substring(0,tokenWithoutBrace.indexOf(comparator));
            } else if(comparatorExists) {
              columnName = tokenWithoutBrace.substring(0,tokenWithoutBrace.indexOf(comparator));
            }
            convertedString = startsWithBrace ? convertedString.append(" ( ") : convertedString;
            continue;
          } else if(tokenToProcess.endsWith(comparator))
          {
            LOGGER.log(Level.FINE,"Status of braceExists is :::" + braceExists + " & starts with brace is :::: " + startsWithBrace);
            if(braceExists && startsWithBrace) {
              convertedString = convertedString.append(" ( ");
            }
            columnName = tokenWithoutBrace.substring(0,comparatorIndex);
            continue;
          }  
          else if(startsWithBrace && endsWithBrace && comparatorExists) {
            columnName = tokenWithoutBrace.substring(0,tokenWithoutBrace.indexOf(comparator));
            criteria = tokenWithoutBrace.substring(tokenWithoutBrace.indexOf(comparator)+comparator.length(), tokenWithoutBrace.length());
            LOGGER.log(Level.INFO," starts & ends with brace and comparator exists ::: ColumnName=" + columnName + " comparator=" + comparator + " and criteria=" + criteria);
          } else {
            columnName = !startsWithComparator ? tokenWithoutBrace.substring(0,comparatorIndex): columnName;
            criteria = tokenWithoutBrace.substring(comparatorIndex + comparator.length());
          }
          convertedString = startsWithBrace ? convertedString.append(" ( ") : convertedString;
          LOGGER.log(Level.INFO,"ColumnName ::" + columnName + " comparator ::" + comparator + " criteria value " + criteria);

          // A quoted value after the comparator, e.g. SOURCE="disk full", is rebuilt from later
          // tokens in the same way as a bare quoted phrase.
          if(criteria.startsWith("\"")) {
            StringBuilder valueWithInDoubleQuotes = null;
            if(!criteria.endsWith("\"")) {
              valueWithInDoubleQuotes = new StringBuilder(criteria);
              while(stk.hasMoreTokens()) {
                String nextToken = stk.nextToken();
                valueWithInDoubleQuotes.append(" ");
                valueWithInDoubleQuotes.append(nextToken);
                if(nextToken.trim().endsWith("\"")) {
                  break;
                }
              }
              appendToCriteria(columnName,comparator,valueWithInDoubleQuotes.toString(),convertedString);
            } else {
              appendToCriteria(columnName,comparator,criteria,convertedString);
            }
            columnName = null;
            comparator = null;
            continue;
          }
          appendToCriteria(columnName,comparator,criteria,convertedString);
          columnName = null;
          comparator = null;
          LOGGER.log(Level.FINE,"Status of endsWithBrace is " + endsWithBrace);
          // A trailing bracket on a plain comparison token closes the group opened for it or for
          // an earlier token.
          convertedString = endsWithBrace ? convertedString.append(" ) "): convertedString.append(" ");
        } else {
          LOGGER.log(Level.FINE,"tokenWithoutBrace is " + tokenWithoutBrace);
          // A bracketed token that opens a quoted phrase, e.g. "(\"disk". The phrase is gathered
          // from later tokens, and the first ")" in the joined text cuts the value and is
          // re-emitted as " ) ".
          if(tokenWithoutBrace.startsWith("\"") && !tokenWithoutBrace.endsWith("\"")) {
            if(columnName != null && comparator == null) {
              appendToCriteria(null,null,columnName,convertedString);
              columnName = null;
            }
            StringBuilder valueWithInDoubleQuotes = new StringBuilder(tokenWithoutBrace);
            while(stk.hasMoreTokens()) {
              String nextToken = stk.nextToken();
              valueWithInDoubleQuotes.append(" ");
              valueWithInDoubleQuotes.append(nextToken);
              if(nextToken.trim().endsWith("\"")) {
                break;
              }
            }
            int closeBraceIndex = valueWithInDoubleQuotes.toString().indexOf(")");
            String valueWithoutBrace = closeBraceIndex > 0 ? valueWithInDoubleQuotes.toString().substring(0,closeBraceIndex):valueWithInDoubleQuotes.toString();
            convertedString = startsWithBrace ? convertedString.append("( "):convertedString;
            // The phrase is bound to a pending column and comparator only when both are present;
            // otherwise it is searched as free text over the default columns.
            if(columnName != null && comparator != null) { 
              appendToCriteria(columnName,comparator,valueWithoutBrace,convertedString);
              columnName = null;
              comparator = null;
            } else {
              appendToCriteria(null,null,valueWithoutBrace,convertedString);
              columnName = null;
              comparator = null;
            }
            convertedString = closeBraceIndex > 0 ? convertedString.append(" ) "):convertedString;
            continue;
          } else if(startsWithBrace && endsWithBrace) {
            if(columnName != null && comparator == null) {
              appendToCriteria(null,null,columnName,convertedString);
              columnName = null;
              comparator=null;
              convertedString = startsWithBrace ? convertedString.append(" ( "):convertedString;
              appendToCriteria(null,null,tokenWithoutBrace,convertedString); 
              convertedString = endsWithBrace ? convertedString.append(" ) "): convertedString;
              continue;
            } else if(columnName != null && comparator != null) {
              convertedString = startsWithBrace ? convertedString.append(" ( "):convertedString;
              appendToCriteria(columnName,comparator,tokenWithoutBrace,convertedString);
              convertedString = endsWithBrace ? convertedString.append(" ) "): convertedString;
              columnName = null;
              comparator = null;
              continue;
            } else {
              convertedString.append(" ( ");
              appendToCriteria(null,null,tokenWithoutBrace,convertedString);
              convertedString.append(" ) ");
              continue;
            }
          } else if(startsWithBrace || endsWithBrace) {
            boolean alreadyAppened = convertedString.toString().length() > 0;
            // "(abc": a column still waiting is flushed, the group is opened, and "abc" becomes
            // the new pending column until a comparator or another token decides what it is.
            if(!endsWithBrace) {
              if(columnName != null) {
                appendToCriteria(null,null,columnName,convertedString);
                columnName = null;
                comparator = null;
              }
              convertedString = startsWithBrace ? convertedString.append(" ( "):convertedString;
              columnName=tokenWithoutBrace;
            } else {
              // "abc)": the value completes the pending column and comparator, or is free text
              // when none are pending, and the group is closed.
              appendToCriteria(columnName,comparator,tokenWithoutBrace,convertedString);
              convertedString = endsWithBrace ? convertedString.append(" ) "): convertedString;
              columnName = null;
              comparator = null;
            }
          }

        }
      } else {
        // Plain word with no comparator, bracket or quote: it completes a pending column and
        // comparator when both are present.
        if(columnName != null && comparator != null) {
          appendToCriteria(columnName,comparator,tokenToProcess,convertedString);
          columnName = null;
          comparator = null;
        }
        else if( columnName != null && comparator == null ) {

          // The words after this one, up to a comparator, become part of the pending column name.
          // The input is rescanned from the position of this token onward. For
          // "SOURCE abc def = x" the column becomes SOURCE\\ abc\\ def and tokenValue is 2.
          if(stk.hasMoreTokens()) {
            // Words following the current token up to a comparator are joined into a multi-word column name
            StringTokenizer localstk = new StringTokenizer(inputString);
            // Skips the tokens before the current one. The current index is total tokens minus
            // those left in stk minus one, so localstk's next token is the current token.
            for(int i = localstk.countTokens() - stk.countTokens() - 1; i > 0; i--) {
              localstk.nextToken();
            }
            boolean flag = false;
            int tokenValue = 0;
            String key = tokenToProcess;

            outer1:
              while(localstk.hasMoreTokens()){
                String localTokenToProcess = localstk.nextToken();
                if(!localTokenToProcess.equals(tokenToProcess)){
                  continue;
                } else {
                  inner1:
                    while(localstk.hasMoreTokens()) {
                      String checkValue = localstk.nextToken();
                      Matcher andorCheck = andorPattern.matcher(checkValue);
                      Matcher braceCheck = bracePattern.matcher(checkValue); 
                      Matcher comparatorsCheck = comparatorsPattern.matcher(checkValue);
                      // An operator, a bracket-only token or a lone quote before any comparator
                      // means these words are not a column name.
                      if(andorCheck.matches() || braceCheck.matches() || checkValue.equals("\"")) {
                        flag = false;
                        break inner1;
                      } else {
                        if(comparatorsCheck.matches()) {
                          flag = true;
                          tokenValue++ ;
                          break inner1;
                        }
                      }
                      // The Java literal is two backslashes and a space, so joined words are
                      // separated by an escaped space in the column name.
                      key = key.concat("\\\\ " + checkValue );
                      tokenValue++;
                    }           }
                // Without a following comparator, the pending column is emitted as free text. The
                // current word then becomes the pending column, or is emitted as free text if it
                // was the last token.
                if((!flag) || (tokenValue <= 0)) {
                  appendToCriteria(null,null,columnName,convertedString);
                  if(stk.hasMoreTokens()) {
                    columnName = tokenToProcess;
                  } else {
                    appendToCriteria(null,null,tokenToProcess,convertedString);
                  }
                  break outer1;
                } else {
                  columnName = columnName + "\\\\ " + key;
                  // Consumes the joined words from the main tokenizer but not the comparator. For
                  // "SOURCE abc def = x", tokenValue is 2, one token ("def") is skipped, and the
                  // main loop then reads "=" as the comparator.
                  for(int i=tokenValue-1; i > 0; i--) {
                    stk.nextToken();
                  }
                  break outer1;
                }
              }
          } else {
            // Pending column and current word are the last two tokens, so both are emitted as
            // separate free-text terms.
            appendToCriteria(null,null,columnName,convertedString);
            appendToCriteria(null,null,tokenToProcess,convertedString);
            columnName = null;
          }

        } else {
          // With no column pending, the word becomes the column if more tokens follow; as the last
          // token it is emitted as a value over the default columns.
          if(stk.hasMoreTokens()) {
            columnName = tokenToProcess;
          } else {
            appendToCriteria(columnName,comparator,tokenToProcess,convertedString);
          }
        }
      }
    }

    String toReturn = "(" + convertedString.toString() + ")";
    long timeTaken = System.currentTimeMillis() - start;
    LOGGER.info("Total time taken to process the query is ::::" + timeTaken);
    return toReturn;
  }

  private void appendToCriteria(String columnName,String comparator,String criteriaValue,StringBuilder convertedString) {

    // An explicit column is used alone; otherwise the default list depends on whether the value
    // looks numeric or has more than three words.
    List<String> columnNames = columnName != null ?  Arrays.asList(new String[] {columnName}) : getColumnNamesBasedOnCriteriaType(criteriaValue);

    comparator = comparator == null ? "=": comparator;
    criteriaValue = criteriaValue.trim();
    // An unquoted value is split on commas and its parts are OR'ed, so "a,b" on SOURCE gives
    // "SOURCE : a OR SOURCE : b"; a quoted value is never split.
    String[] criteriaArray = !criteriaValue.startsWith("\"") ? criteriaValue.split(",") : new String[] {criteriaValue};
    boolean useAnd = false;
    // useAnd is set only for a multi-word value that is a quoted phrase containing "*"; such a
    // value is then wrapped in its own parentheses instead of the plain " OR " joining.
    if(criteriaValue.split(" ").length > 1) {
      Matcher m = doubleQuotePlusAsterix.matcher(criteriaValue);
      useAnd = m.matches(); 
    }
    StringBuilder sb = null;
    for(String fieldName : columnNames){
      // Clauses for different fields are OR'ed inside one outer " ( ... ) " group.
      sb = sb == null ? new StringBuilder(" ( ") : sb.append(" OR ");
      StringBuilder individualCriteria = null;
      boolean appendNegateAtStart = false;
      for(String tempCriteria : criteriaArray) {
        individualCriteria = individualCriteria == null ? new StringBuilder(useAnd ? " (" : "") : individualCriteria.append(useAnd ? " ) AND (" : " OR ");
        if("!=".equals(comparator)){
          appendNegateAtStart = true;
        } else if(comparator.startsWith("<") || comparator.startsWith(">")) {
          String numericString = tempCriteria.replaceAll("\"","");
          long numericValue = Long.parseLong(numericString);
          StringBuilder formatted = new StringBuilder("[");
          if (comparator.contains(">")){
            formatted.append(comparator.contains("=") ? numericValue : numericValue+1);
          } else {
            formatted.append("*");
          }
          formatted.append(" TO ");
          if(comparator.contains("<")) {
            formatted.append(comparator.contains("=") ? numericValue : numericValue-1);
          } else {
            formatted.append("*");
          }
          formatted.append(" ]");
          tempCriteria = formatted.toString();
        }
        // A trailing-wildcard value gets its field prefix from handleStringWithWildCardCharacters,
        // which may turn a number into a range; other values get the "field : " prefix here.
        if(tempCriteria.endsWith("*")) {
          tempCriteria = handleStringWithWildCardCharacters(tempCriteria,fieldName);
          tempCriteria = useAnd ? tempCriteria : "(" + tempCriteria + ")";
        } else {
          individualCriteria.append(fieldName);
          individualCriteria.append(" : ");
        }
        individualCriteria.append(tempCriteria);
      }
      individualCriteria = useAnd ? individualCriteria.append(") "): individualCriteria;
      if(useAnd) {
        sb.append(appendNegateAtStart ? "-( " : "( ");
        sb.append(individualCriteria.toString());
        sb.append(" )");
      } else {
        // For "!=" the minus is inserted only while sb still ends with the opening " ( ", that is
        // on the first field. This turns the outer group into " -( ... )" and negates the OR over
        // all fields.
        if(appendNegateAtStart && sb.toString().endsWith(" ( ")) {
          int index = sb.lastIndexOf(" ( ");
          sb = sb.insert(index+1, "-");
        }
        sb.append(individualCriteria.toString());
      }
    }
    sb = sb != null ? sb.append(" ) ") : sb;
    convertedString.append(sb.toString());
  }

  /**
   * Formats without grouping separators and left-pads with zeros, so (7, 3) gives "007".
   */
  private String getFormatedNumber(long number, int reqDigits){
    NumberFormat numFormat = NumberFormat.getNumberInstance();
    numFormat.setGroupingUsed(false);
    numFormat.setMinimumIntegerDigits(reqDigits);
    return numFormat.format(number);
  }

  private void handleRangeCriteria(StringTokenizer stk, StringBuilder convertedCriteria , String startPortion, String columnName, String comparator) {
    // With no start portion, the caller has already consumed the "[" token, so the start value is
    // read here from the tokenizer.
    StringBuilder sb = startPortion != null ? new StringBuilder(" " + startPortion) : new StringBuilder(" ");
    if(startPortion == null) {
      sb.append(" ");
      sb.append(stk.nextToken());
    }
    sb.append(" ");
    // Reads "TO" and the end value; an end not ending in "]" means the bracket is a separate
    // token, which is read too. Running out of tokens throws NoSuchElementException.
    sb.append(stk.nextToken());
    String endRange = stk.nextToken();
    sb.append(" ");
    sb.append(endRange);
    if(!endRange.endsWith("]")) {
      sb.append(" ");
      sb.append(stk.nextToken());
    }
    List<String> columnNames = null;
    String rangeCriteria = null;
    // Without a column the range is applied to LogTypeSpecificColumnList's columns when that
    // returns non-null, else to every string and number default column.
    if(columnName == null) {
      List<String> allColumns = getDefaultFieldsIfSet();
      if(allColumns == null) {
        allColumns = new ArrayList<>();
        allColumns.addAll(stringBasedDefaultCols);
        allColumns.addAll(numberDefaultCols);
      }
      columnNames = allColumns;
      String criteriaFormed = sb.toString();
      // Restores the "[" when it was consumed as its own token, so "[ 10 TO 20 ]" becomes "[  10
      // TO 20 ]".
      rangeCriteria = criteriaFormed.indexOf("[") < 0 ? "[" + criteriaFormed : criteriaFormed;
    } else {
      columnNames = Arrays.asList(new String[] {columnName});
      String criteriaFormed = sb.toString();
      rangeCriteria = criteriaFormed.indexOf("[") < 0 ? "[" + criteriaFormed : criteriaFormed;
    }
    StringBuilder finalRangeCriteria = null;
    for(String tempColumnName : columnNames) {
      finalRangeCriteria = finalRangeCriteria == null ? new StringBuilder() : finalRangeCriteria.append(" OR ");
      // For "!=", ">=" and ">" each column is prefixed with "-", so those comparators exclude the
      // range rather than require it.
      finalRangeCriteria.append(!"!=".equals(comparator) && !">=".equals(comparator) && !">".equals(comparator) ? tempColumnName : "-" + tempColumnName);
      finalRangeCriteria.append(" : ");
      finalRangeCriteria.append(rangeCriteria);
    }
    convertedCriteria.append(finalRangeCriteria.toString());
    convertedCriteria.append(" ");
  }

  private String handleStringWithWildCardCharacters(String tempCriteria) {
    return handleStringWithWildCardCharacters(tempCriteria, null);
  }

  private String handleStringWithWildCardCharacters(String tempCriteria,String columnName) {
    // Without a column there is nothing to prefix, so the value is returned as given.
    if(columnName == null) {
      return tempCriteria;
    }
    // Drops the last character, which callers only pass when it is "*"; a digits-only remainder
    // such as "46" becomes a numeric range, other text gets a plain "column : " prefix.
    String criteriaWithoutWildCard = tempCriteria.substring(0, tempCriteria.length() -1);
    Matcher m = onlyNumber.matcher(criteriaWithoutWildCard);
    if(m.matches()) {
      tempCriteria = convertNumberWildCardAsRange(criteriaWithoutWildCard,columnName);
    } else {
      tempCriteria = columnName + " : " + tempCriteria;
    }
    return tempCriteria;
  }

  private List getDefaultFieldsIfSet(){
    // A null result means no specific columns are set, and handleRangeCriteria then falls back to
    // its default lists.
    List<String> specificColumnList = LogTypeSpecificColumnList.get();
    return specificColumnList;
  }    

  private List getColumnNamesBasedOnCriteriaType(String criteriaValue) {
    List<String> columnNames = new ArrayList<>();
    boolean isNumberCriteria = false;
    LOGGER.log(Level.FINE,"getColumnNamesBasedOnCriteriaType() Criteria Value is " + criteriaValue );
    Matcher m = numberWithSingleWildCard.matcher(criteriaValue);
    isNumberCriteria = m.matches();
    // Non-numeric values with more than three space-separated words go to MESSAGE only: "disk is
    // now full" gives [MESSAGE], "disk full" gives the seven string columns, and "4624" gives
    // those plus EVENTID.
    if(!isNumberCriteria) {
      String[] tokens =  criteriaValue.split(" ");
      int len = tokens == null ? -1 : tokens.length;
      if(len > 3){
        columnNames.add("MESSAGE");
        return columnNames;
      }
    }
    columnNames.addAll(stringBasedDefaultCols);
    if(isNumberCriteria) {
      columnNames.addAll(numberDefaultCols);
    }
    return columnNames;
  }  

  private String convertNumberWildCardAsRange(String numberPortion,String columnName) {
    // A column prefixed with "-" is already negated, so the range stays at the single number and
    // no exclusions are added.
    boolean isNegate = columnName.trim().startsWith("-");
    StringBuilder numberCriteria = new StringBuilder();
    try {
      long number = Long.parseLong(numberPortion);
      // For 46 this yields "col :  [ 46 TO 47 ] -col : 47". When the end is a multiple of ten,
      // e.g. 9 giving 10, " - col : 1" is also appended, excluding endValue/10.
      long endValue = !isNegate ? number+1 : number;
      String myStartVal = ""+ number;
      String myEndVal = ""+ endValue;
      numberCriteria.append(columnName); 
      numberCriteria.append(" : ");
      numberCriteria.append(" [ ");
      numberCriteria.append(myStartVal);
      numberCriteria.append(" TO ");
      numberCriteria.append(myEndVal);
      numberCriteria.append(" ] ");
      if(!isNegate) {
        numberCriteria.append("-");
        numberCriteria.append(columnName);
        numberCriteria.append(" : ");
        numberCriteria.append(myEndVal);
        if(endValue % 10 == 0) {
          numberCriteria =  !isNegate ? numberCriteria.append(" - ") : numberCriteria.append(" ");
          String additionaNegateVal = ""+ endValue/10;
          numberCriteria.append(columnName);
          numberCriteria.append(" : "); 
          numberCriteria.append(additionaNegateVal);
        }
      }
    } catch(NumberFormatException nfe) {
      nfe.printStackTrace();
    }
    return numberCriteria.toString();
  }  

  public static void main(String[] args) {
    // Takes the criteria from the first argument and builds its own instance rather than using
    // getInstance.
    String criteria = args[0];

    String processed = new ConvertToLuceneSyntax().convert(criteria);
    LOGGER.info("Input criteria is :::::::::::::::" + criteria);
    LOGGER.info("Processed Criteria is :::::::::" + processed);
  }
}
