package cbsw;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.helpers.DefaultValidationEventHandler;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXSource;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Collection of miscellaneous static utility methods frequently used in other
 * classes. No instances of this class should ever be created.
 */
public class Cbsw {

  /**
   * Methods reads an object according to the given JAXB classes
   * from an XML file (specified by URL). The object is primarily
   * used to extract the valued field of the object to initialise
   * some data structure at start-up.
   */
  public static Object unmarshal(String url, Class...clss) {
    Object obj = null;
    try {

      // Use a local file of the same name if it can be read; otherwise
      // download the file (possibly replacing an older copy), stripping
      // off any file path and sticking a 'www-' before the file name.

      URL u = new URL(url);
      // The last path segment becomes the local file name, e.g. the path /xml/tbtrigger.xml gives
      // tbtrigger.xml. getPath() leaves out any query string.
      String name = u.getPath();
      String[] a = name.split("/");
      name = a[a.length-1];
      File f = new File(name);
      // Only the plain name is checked, so an earlier "www-" copy is downloaded again and
      // overwritten on every call.
      if (!f.canRead()) {
        Files.copy(u.openStream(), Paths.get("www-" + name), StandardCopyOption.REPLACE_EXISTING);
        f = new File("www-" + name);
      }

      // Unmarshall the file, without resolving external entities.

      JAXBContext jaxbContext= JAXBContext.newInstance(clss);
      Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
      // With the default handler, the first error or fatal error ends unmarshalling with an
      // exception instead of being skipped.
      jaxbUnmarshaller.setEventHandler(new DefaultValidationEventHandler());
      System.out.println("Unmarshalling configuration from "+f.getAbsolutePath());
      SAXParserFactory spf = SAXParserFactory.newInstance();
      // Namespace awareness lets JAXB match elements by their qualified names.
      spf.setNamespaceAware(true);
      spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
      spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      XMLReader reader = spf.newSAXParser().getXMLReader();
      // Passing this reader in the SAXSource makes JAXB parse with the features set above, not
      // with a parser of its own.
      obj = jaxbUnmarshaller.unmarshal(new SAXSource(reader, new InputSource(f.toURI().toString())));

    } catch (JAXBException | ParserConfigurationException | SAXException e) {
      e.printStackTrace();
      // A parse or binding failure ends the program; nothing is returned to the caller.
      System.exit(0);

    } catch (IOException e) {
      // I/O failures, such as a bad URL or a failed download, only print a warning, so the method
      // then returns null.
      System.err.println("Cbsw.unmarshal() Warning: "+e.getMessage());
    }
    return obj;
  }
  /**
   * exec(Class cls, String eid) Dynamically dispatches a command as represented by a
   * string using reflection. The string holds the name of a static method of the
   * class, followed by up to two String arguments, all separated by '|'.
   * @param  cls The class on which to dispatch a method.
   * @param  eid The method name and arguments (see above).
   */
  public static void exec(Class<?> cls, String eid) {
    System.out.println("Cbsw.exec() ["+eid+"]");
    // Up to two arguments are supported. With more than two '|' separators nothing is invoked and
    // nothing is printed.
    String[] a = eid.split("\\|");
    try {
      if (a.length == 1) {
        // invoke ignores the receiver for static methods. An instance method fails and is only
        // logged below.
        cls.getMethod(a[0]).invoke(cls);

      } else if (a.length == 2) {
        cls.getMethod(a[0], String.class).invoke(cls, a[1]);

      } else if (a.length == 3) {
        cls.getMethod(a[0], String.class, String.class).invoke(cls, a[1], a[2]);
      }

    } catch (Exception e) {
      System.out.println("Cbsw.exec(): "+e.toString()+" for "+cls.toString()+"["+eid+"]");
    }
  }

  /**
   * chooseFile(String path, FileFilter ff) Pops up a FileChooser window from which
   * a file can be selected. Limited to file names that are accepted by the
   * FileFilter object.
   * @param path The folder in which to start browsing for a file. Can be null.
   * @param ff A FileFilter object which can accept or reject files based on their name.
   * @return Returns either the chosen file or null.
   */
  public static File chooseFile(String path, FileFilter ff) {
    JFileChooser fc = new JFileChooser(path);
    fc.setFileFilter(ff);
    int resp = fc.showOpenDialog(null);
    if (resp != JFileChooser.APPROVE_OPTION) return null;
    File file = fc.getSelectedFile();
    // A typed-in name that does not exist, or a directory, also yields null.
    if (!file.isFile()) return null;
    return file;
  }
}
