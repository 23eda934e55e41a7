/*
 * The three states a ManagementStateChangedEventArgs can report: Enabled, Disabled or Deleted.
 */
package com.ralrito.agent;

public enum ManagementState
{
  Enabled,
  Disabled,
  Deleted
}
