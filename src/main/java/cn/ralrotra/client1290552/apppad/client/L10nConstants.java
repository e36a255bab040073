package cn.ralrotra.client1290552.apppad.client;

/**
 * Java representation of l10n dictionary.
 */
public class L10nConstants {

  /**
   * Both nested classes are empty and define no constants.
   */
  public class locales {
  }

  public class keys {
  }

}
