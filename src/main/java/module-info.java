/**
 * Lists required modules, and exports and opens package cbsw, permitting deep reflection at run
 * time.
 */
module cbsw {
  requires java.prefs;
  requires java.desktop;
  requires java.xml;
  requires java.xml.bind;
  requires java.activation;
  exports cbsw;
  opens cbsw;
}
