package org.telbelor.greenpower.dialog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public final class TextStreamUtils
{

	/**
	 * Utility method which opens the specified text stream for reading and
	 * returns the result as a text string.
	 * @param in the InputStream for the text resource
	 * @return a string containing the text or exception details
	 */
	public static String readText(InputStream in) 
	{
		StringBuilder sb = new StringBuilder();
		try 
		{
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			String text;
			while ((text = reader.readLine()) != null) 
			{
				// Every line gets a trailing newline, so the result ends with one even if the
				// source did not.
				sb.append(text).append("\n");
			}
		} 
		catch (Exception e) 
		{
			// On failure the exception text is appended after whatever was already read, and that
			// is returned.
			sb.append(e);
		} 
		finally 
		{
			// The stream is closed on every path, and an error while closing is also appended to
			// the result.
			try 
			{
				in.close();
			} 
			catch (IOException e) 
			{
				sb.append(e);
			}
		}
		return sb.toString();
	}
}
