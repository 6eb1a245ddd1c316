package com.zalmemex.lookietalkie.lsmp.client;

/**
 * Waits 300 ms, then runs the session's closeAfterDisconnect. Interrupts and errors are dropped silently.
 */
final class DelayedCloseTask implements Runnable
{
  private LSMPClient client;

  DelayedCloseTask(LSMPClient client)
  {
    this.client = client;
  }

  @Override
  public final void run()
  {
    try
    {
      Thread.sleep(300L);
      this.client.session.closeAfterDisconnect();
    }
    catch (Exception ignored)
    {
    }
  }
}
