/*
 * Declares the jobs of an output back end: drawing parts, nets and the board, drilling parts,
 * milling nets, cutting the board, then Finalize. Each may throw IOException.
 */
package prisavex;

import java.io.IOException;

/**
 * defines the main jobs
 */
public interface IJobProcessing {

    public void Draw(parts pParts, boolean pDrawParts) throws IOException;
    public void Draw(nets pNets) throws IOException;
    public void Draw(board pBoard) throws IOException;
    public void Drill(parts pParts) throws IOException;
    public void Mill(nets pNets) throws IOException;
    public void Cut(board pBoard) throws IOException;
    public void Finalize() throws IOException;

}
