/*
 * Three-call contract: start, then step, then result, which writes its flags through one-element
 * arrays.
 */
package unnamed;

public interface StateMachine {
	void start(int offset, boolean flag, Object arg);
	int step();
	int result(boolean[] first, boolean[] last);
}
