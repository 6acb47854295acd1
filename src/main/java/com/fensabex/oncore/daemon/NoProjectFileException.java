/*
 * A checked exception whose only state is the message given to its constructor.
 */
package com.fensabex.oncore.daemon;

public class NoProjectFileException extends Exception {

  public NoProjectFileException(String s) {
    super(s);
  }

}
