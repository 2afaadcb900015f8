/*
 * Timer callback that advances the canvas animation, skipping ticks while a paint is running.
 */
package unnamed;

import java.util.TimerTask;

public final class SampleTask extends TimerTask
{
  private PulseCanvas cvs;

  public SampleTask(PulseCanvas cvs)
  {
    this.cvs = cvs;
  }

  public final void run()
  {
    if (!cvs.painting)
    {
      cvs.advance();
    }
  }
}
