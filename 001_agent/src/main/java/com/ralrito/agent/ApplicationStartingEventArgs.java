package com.ralrito.agent;

import com.ralrito.agent.common.EventArgs;

/**
 * Event data with no fields, signalling only that application start is underway.
 */
public class ApplicationStartingEventArgs extends EventArgs
{
}
