/*
 * Declares an empty class with no members or behavior.
 */
package com.pridelia.bigproject

class Placeholder
