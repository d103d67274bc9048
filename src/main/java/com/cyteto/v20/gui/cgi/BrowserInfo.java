/*
 * Derives display capabilities from the request's User-Agent header and from the "jsenabled"
 * request parameter. The constructor sets every field once, and the getters only read them back.
 * The header is lowercased and tested against a fixed order of substrings, and the first match
 * decides browserClass and the version flags. The JavaScript flag then limits which of those
 * classes may get drop-down support.
 */
package com.cyteto.v20.gui.cgi;

import com.cyteto.v20.application.Constants;
import com.cyteto.v20.util.CollectionUtils;

import java.util.SortedMap;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

/** Contains information about the user's Web browser. */
public class BrowserInfo implements Constants {
  
  private byte browserClass = 0;
  private boolean javascript = false;
  private String userAgentName;
  private boolean dropDownEnabled=false;
  private boolean lessThanIE55 = false;
  private boolean supportsFixed = false;
  private boolean supportsHTML5 = true;
  /**
   * At most one of these flags is true. In the "msie" branch each one is tested only if the flag
   * set just before it is false, so a user agent with no listed version leaves them all false.
   */
  private boolean ie3=false, ie4=false, ie50=false, ie55=false, ie6=false, ie7=false, ie8=false, ie9=false, ie10=false;
  
  public BrowserInfo (HttpServletRequest req) {
    
    userAgentName = req.getHeader("User-Agent");
    
    if (userAgentName != null) {
    
      userAgentName = userAgentName.toLowerCase();

      if (userAgentName.indexOf("msie") != -1) {
        
        // The "rv:11." marker is checked only inside the "msie" branch, and it only blocks ie10
        // and sets supportsHTML5.
        boolean ie11=userAgentName.indexOf("rv:11.") != -1;
        ie10 = !ie11 && userAgentName.indexOf("msie 10.") != -1;
        ie9 = !ie10 && userAgentName.indexOf("msie 9.") != -1;
        ie8 = !ie9 && userAgentName.indexOf("msie 8.") != -1;
        ie7 = !ie8 && userAgentName.indexOf("msie 7.") != -1;
        ie6 = !ie7 && userAgentName.indexOf("msie 6.") != -1;
        ie55 = !ie6 && userAgentName.indexOf("msie 5.5") != -1;
        // The order matters here. For "msie 5.5" the line above sets ie55, so ie50 stays false
        // even though "msie 5." also matches. For "msie 5.0" ie55 is false, so ie50 becomes true.
        ie50 = !ie55 && userAgentName.indexOf("msie 5.") != -1;
        ie4 = !ie50 && userAgentName.indexOf("msie 4.") != -1;
        ie3 = !ie4 && userAgentName.indexOf("msie 3.") != -1;
        browserClass = 1;
        
        lessThanIE55 = ie3 || ie4 || ie50; 
        // This is true for ie7 through ie10 and also when no version matched. For example, "msie
        // 7.0" gives supportsFixed true and lessThanIE55 false.
        supportsFixed = !ie3 && !ie4 && !ie50 && !ie55 && !ie6;
        // Only this branch can clear the default of true, so a user agent outside the "msie"
        // branch, or a null header, keeps supportsHTML5 true.
        supportsHTML5 = ie11 || ie10;
        
      } else if (userAgentName.indexOf("opera") != -1) {
        browserClass = 4;
      } else if (userAgentName.indexOf("gecko") != -1) {
        browserClass = 3;
        supportsFixed = true;
      } else if (userAgentName.indexOf("mozilla/5") != -1) {
        browserClass = 3;
        supportsFixed = true;
      } else if (userAgentName.indexOf("mozilla/4") != -1) {
        browserClass = 2;
      }
      
    }
    
    //
    // jsenabled is "1" if javascript is enabled in the browser
    //
    
    String js = req.getParameter("jsenabled");
    // If the parameter is missing or has any value other than "1", JavaScript counts as disabled
    // and dropDownEnabled stays false.
    javascript = js != null && js.equals("1") ;
    
    if (javascript) {
      if (browserClass==1) {
        // For browserClass 1 this is true for ie6 and later, and also when no version flag
        // matched. Class 2 and class 0 never get drop-downs.
        dropDownEnabled = !ie3 && !ie4 && !ie50 && !ie55;
      } else if (browserClass==3) {
        dropDownEnabled = true;
      } else if (browserClass==4) {
        dropDownEnabled=true;
      }
    }
    
  }
  
  public byte getBrowserClass() {
    return browserClass;
  }
  
  public boolean getJavascript() {
    return javascript;
  }
  
  public String getUserAgentName() {
    return userAgentName;
  }
  
  public boolean getDropDownEnabled() {
    return dropDownEnabled;
  }
  
  public String toString() {
    // A TreeMap puts the keys in alphabetical order in the output. Only these five fields are
    // included.
    SortedMap<String,Object> toString=new TreeMap<String,Object>();
    toString.put("javascript",javascript);
    toString.put("userAgentName",userAgentName);
    toString.put("browserClass",browserClass);
    toString.put("dropDownEnabled",dropDownEnabled);
    toString.put("supportsFixed", supportsFixed);
    return CollectionUtils.toString(toString.entrySet(),"\n");
  }
  
  public boolean getLessThanIE55() {
    return lessThanIE55;
  }
  
  public boolean getSupportsFixed() {
    return supportsFixed;
  }
  
  public boolean getSupportsHTML5() {
    return supportsHTML5;
  }
  
  public boolean getIE3() {
    return ie3;
  }
  
  public boolean getIE4() {
    return ie4;
  }

  public boolean getIE50() {
    return ie50;
  }

  public boolean getIE55() {
    return ie55;
  }
  
  public boolean getIE6() {
    return ie6;
  }

  public boolean getIE7() {
    return ie7;
  }
  
  public boolean getIE8() {
    return ie8;
  }

  public boolean getIE9() {
    return ie9;
  }

  public boolean getIE10() {
    return ie10;
  }

}
