/*
 * Abstract holder of empty abstract nested types, one per database; none can be instantiated.
 */
package net.solvalia;

//Uninstantiable
abstract class Impl {
	
	abstract static class Mysql {
	}
	
	abstract static class SqlServer {
	}
	
	abstract static class Oracle {
	}
	
}
