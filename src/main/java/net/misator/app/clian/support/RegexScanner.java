/*
 * Steps through a source string with one compiled pattern; each find() continues after the
 * previous match. getEnd() reports where the last successful match ended, 0 before any match, and
 * a failed find() leaves that value unchanged.
 */
package net.misator.app.clian.support;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexScanner {
    private int matchEnd = 0;
    private final Pattern pattern;
    private final Matcher matcher;
    
    public RegexScanner(String source, String patternString, int flag) {
        pattern = Pattern.compile(patternString, flag);
        matcher = pattern.matcher(source);
    }
    
    public boolean find() {
        boolean result = matcher.find();
        if (result) {
            matchEnd = matcher.end();
        }
        return result;
    }
    
    public int getEnd() {
        return matchEnd;
    }
    
    public String group(int group) {
        return matcher.group(group);
    }
}
