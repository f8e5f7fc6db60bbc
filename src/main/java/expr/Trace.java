/*
 * Process-wide trace switch: messages print to standard output only while the level is 1.
 */
package expr;

class Trace {
    private static int level=0;

    public static void setLevel(int lev) {
	level=lev;
    }

    public static void trace(String msg) {
	if (level==1) {
	    System.out.println("Trace: "+msg);
	}

    }

    public static int getLevel() {
	return level;
    }
}
