/*
 * Converts one character to the phone keypad digit that carries it, for T9-style matching. ASCII
 * letters of either case map to keys 2 through 9, and any other character comes back unchanged.
 * The class keeps no state.
 */
package com.obvetro.mythcall.utils.contacts;

public class T9Util {

    /**
     * 把字符转成相应的T9键盘值，非字母原样返回
     * @param character
     */
    public static char getT9Number(char character){
        // Starting from the input char lets digits, punctuation and non-ASCII letters fall through
        // the switch unchanged.
        char number = character;
        switch (character) {
            case 'A':
            case 'B':
            case 'C':
            case 'a':
            case 'b':
            case 'c':
                number = '2';
                break;
            case 'D':
            case 'E':
            case 'F':
            case 'd':
            case 'e':
            case 'f':
                number = '3';
                break;
            case 'G':
            case 'H':
            case 'I':
            case 'g':
            case 'h':
            case 'i':
                number = '4';
                break;
            case 'J':
            case 'K':
            case 'L':
            case 'j':
            case 'k':
            case 'l':
                number = '5';
                break;
            case 'M':
            case 'N':
            case 'O':
            case 'm':
            case 'n':
            case 'o':
                number = '6';
                break;
            // Keys 7 (P–S) and 9 (W–Z) carry four letters, the rest three; "Ann" becomes 2, 6, 6.
            case 'P':
            case 'Q':
            case 'R':
            case 'S':
            case 'p':
            case 'q':
            case 'r':
            case 's':
                number = '7';
                break;
            case 'T':
            case 'U':
            case 'V':
            case 't':
            case 'u':
            case 'v':
                number = '8';
                break;
            case 'W':
            case 'X':
            case 'Y':
            case 'Z':
            case 'w':
            case 'x':
            case 'y':
            case 'z':
                number = '9';
                break;
        }
        return number;
    }
}
