/*
 * Root of the services exception hierarchy: a checked Exception with no members of its own.
 */
package com.solmetro.gt.delegation;

public class ServicesBaseException
	extends Exception
{
}
