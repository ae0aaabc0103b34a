/**
 * A variant must select Array or Linked; otherwise items is never declared.
 */
public class Stack {

	//#if Array
	private int[] items = new int[16];
	//#elif Linked
	private java.util.LinkedList<Integer> items = new java.util.LinkedList<>();
	//#endif

	private int size;

	public void push(int value) {
		//#if Logging
		System.out.println("push " + value);
		//#endif
		//#if Array
		items[size] = value;
		//#else
		items.add(value);
		//#endif
		size++;
	}
}
