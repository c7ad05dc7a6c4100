/*
 * Checked exception carrying a message for FNTD-specific failures.
 */
package fntd;

public class FNTDexception extends Exception{
    
    public FNTDexception(String message) {
        super(message);
    }
}
