package com.solmetro.gd.error;

/**
 * Thrown when a GD call is made before the application is authorized.
 */
public class GDNotAuthorizedError extends Error {
}
