/*
 * Unchecked exception ActivityView throws to leave its nested Looper.loop().
 */
package unnamed;

class FinishLoopException extends RuntimeException
{
  public FinishLoopException()
  {
    super("finish local loop");
  }
}
