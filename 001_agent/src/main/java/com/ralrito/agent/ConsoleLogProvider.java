/*
 * Log provider that prints each message as a line to standard output; init, flush and close do
 * nothing.
 */
package com.ralrito.agent;

public class ConsoleLogProvider implements LogProvider
{

	@Override
	public void close() 
	{
	}

	@Override
	public void flush() 
	{
	}

	@Override
	public void log(String message) 
	{
		System.out.println(message);
	}

	@Override
	public void init() 
	{
	}

}
