package com.telteno.mobile.sync.notification;

/**
 * Pending count of one queue; the count at creation is the queue's full size.
 */
public final class QueueEntry
{
  final QueueStatus owner;
  private final int initialCount;
  public int count;

  public QueueEntry(QueueStatus owner, int count)
  {
    this.owner = owner;
    this.initialCount = count;
    this.count = count;
  }

  /**
   * Share of the queue done so far, 0..1.
   */
  public float getFraction()
  {
    return initialCount <= 0 ? 1f : Math.max(0f, (initialCount - count) / (float) initialCount);
  }
}
