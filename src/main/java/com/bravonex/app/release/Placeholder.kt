/*
 * Declares an empty class with no members, state or behaviour.
 */
package com.bravonex.app.release

class Placeholder
