package com.elmevo.interfaces;

/**
 * Marks a fragment whose vertical scrolling hides and shows a FAB that uses ScrollAwareFABBehavior.
 */
public interface HidesFabOnScroll {
}
