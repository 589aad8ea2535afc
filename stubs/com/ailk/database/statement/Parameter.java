// Stand-in for the maker's database library (com.ailk.database), which no registry serves: written from its callers in this project.
package com.ailk.database.statement;

import java.util.ArrayList;

/**
 * Values bound in order to the ? marks of a statement.
 */
public class Parameter extends ArrayList<Object> {
}
