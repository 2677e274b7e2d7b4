/*
 * Stand-in for pocketsphinx's recognition result; the app reads none of its members.
 */
package edu.cmu.pocketsphinx;

public class Hypothesis {
}
