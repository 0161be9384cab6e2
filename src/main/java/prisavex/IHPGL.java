/*
 * Contract for line-fed loaders: Add takes one text line, Commit ends loading, IsFilled reports
 * content.
 */
package prisavex;

public interface IHPGL {
  
    public void Add(String pLine);
    public void Commit();
    public Boolean IsFilled();

}
