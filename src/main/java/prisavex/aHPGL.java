/*
 * No-op IHPGL: ignores every line and never reports being filled.
 */
package prisavex;

public class aHPGL implements IHPGL {
   public void Add(String pLine) { }
   public void Commit() { }
   public void HPGLDump() { }
   public Boolean IsFilled() { return false; }

}
