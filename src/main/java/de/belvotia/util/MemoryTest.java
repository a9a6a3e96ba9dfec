/*
 * Repeats 100 times the building of a linked chain of 30000 objects with 1000 doubles each. That
 * is about 240 MB of arrays kept live per chain, which is dropped when the next chain starts.
 */
package de.belvotia.util;

public class MemoryTest {

	double[] array = new double[1000];
	MemoryTest next;
	
	public MemoryTest(MemoryTest next) {
		this.next = next;
		fillArray();
	}

	protected void fillArray() {
		for(int i = 0; i<100; i++) {
			for(int j = 0; j<array.length; j++) {
				array[j] = Math.random() * Math.log(Math.random());
			}
		}
	}

	public static void main(String[] args) {
		for(int i = 0; i<100; i++) {
			MemoryTest m = null;
			for(int j = 0; j<30000; j++) {
				m = new MemoryTest(m);
			}
		}
	}
}
