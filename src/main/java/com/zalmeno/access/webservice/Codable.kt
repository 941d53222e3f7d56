/*
 * Declares an empty marker interface with no members for types to implement.
 */
package com.zalmeno.access.webservice

interface Codable
