/*
 * Tests TreeIterator and GraphIterator through small subclasses over Node, whose next list serves
 * as children or as outgoing edges. The tests cover pre-order DFS and BFS over several start nodes
 * with relative depths and last(). They also cover the exception at the end, children read only
 * when the walk moves on, and skipChildren. A selector subclass must stop, and a graph walk must
 * return each node once despite cycles.
 */
package at.mivodor.utils.iterator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import at.mivodor.splinter.source.artifacts.Artifact;
import at.mivodor.splinter.source.artifacts.SourceType;
import at.mivodor.splinter.source.artifacts.iterator.ArtifactSelectorTreeIterator;
import at.mivodor.splinter.source.plugin.SourcePlugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;

import org.junit.Test;

public class TreeAndGraphIteratorTest {

	private static class Node {
		final String name;
		/**
		 * Mutable, so a test can change a node's children in the middle of a walk.
		 */
		final List<Node> next = new ArrayList<>();

		Node(String name, Node... next) {
			this.name = name;
			this.next.addAll(Arrays.asList(next));
		}
	}

	private static class NodeTreeIterator extends TreeIterator<Node> {
		NodeTreeIterator(Node node) {
			super(node);
		}

		NodeTreeIterator(List<Node> nodes, IteratorType type) {
			super(nodes, type);
		}

		@Override
		protected List<Node> getChildren(Node node) {
			return node.next;
		}
	}

	private static class NodeGraphIterator extends GraphIterator<Node> {
		NodeGraphIterator(Node node) {
			super(node);
		}

		NodeGraphIterator(Node node, IteratorType type) {
			super(node, type);
		}

		@Override
		protected List<Node> getNextNodes(Node node) {
			return node.next;
		}
	}

	/**
	 * Concatenates the names in the order the iterator returns them.
	 */
	private static String walk(java.util.Iterator<Node> it) {
		StringBuilder sb = new StringBuilder();
		while (it.hasNext()) {
			sb.append(it.next().name);
		}
		return sb.toString();
	}

	@Test
	public void treeWalksPreOrderFromEveryStartNodeWithRelativeDepths() {
		// The two trees are a { b { c }, d } and e { f }.
		Node r1 = new Node("a", new Node("b", new Node("c")), new Node("d"));
		Node r2 = new Node("e", new Node("f"));
		NodeTreeIterator it = new NodeTreeIterator(Arrays.asList(r1, r2), IteratorType.DFS);
		// last() is null until next() has returned something, then equals the node returned.
		assertNull(it.last());
		StringBuilder sb = new StringBuilder();
		while (it.hasNext()) {
			Node n = it.next();
			assertEquals(n, it.last());
			// The depth counts from the start node of each tree, so e starts again at 0.
			sb.append(n.name).append(it.getRelativeDepth());
		}
		assertEquals("a0b1c2d1e0f1", sb.toString());
		// BFS goes level by level across both start nodes: a and e, then b, d and f, then c.
		assertEquals("aebdfc", walk(new NodeTreeIterator(Arrays.asList(r1, r2), IteratorType.BFS)));
	}

	@Test(expected = NoSuchElementException.class)
	public void treeNextThrowsWhenDone() {
		NodeTreeIterator it = new NodeTreeIterator(new Node("a"));
		it.next();
		// A single node is used up by the first next(), so the second one throws.
		it.next();
	}

	@Test
	public void treeFetchesChildrenOnlyWhenWalkingOn() {
		Node b = new Node("b", new Node("x"));
		// The tree is a { b { x }, c { y } }.
		Node a = new Node("a", b, new Node("c", new Node("y")));
		NodeTreeIterator it = new NodeTreeIterator(a);
		assertEquals("a", it.next().name);
		// children replaced after next() returned the node are the ones walked
		a.next.remove(b);
		a.next.add(0, new Node("n"));
		assertEquals("n", it.next().name);
		assertEquals("c", it.next().name);
		// skipChildren still applies with hasNext() called in between
		assertTrue(it.hasNext());
		// Called after hasNext(), skipChildren still drops y, so nothing remains.
		it.skipChildren();
		assertFalse(it.hasNext());
	}

	@Test
	public void selectorSubclassOverridingHasNextAndNextTerminates() {
		// A source type with no file extensions and no plug-in, needed only to build the root
		// artifact.
		SourceType st = new SourceType() {
			public String[] getFileExtensions() {
				return new String[0];
			}

			public SourcePlugin getSourcePlugin() {
				return null;
			}
		};
		Artifact root = new Artifact(null, "r", "t", st);
		// a has type "k" and sits between r and b; c is a second child of r.
		new Artifact(new Artifact(root, "a", "k"), "b", "t");
		new Artifact(root, "c", "t");
		ArtifactSelectorTreeIterator<Artifact> it = new ArtifactSelectorTreeIterator<>(root,
				art -> art.getType().equals("t"));
		List<String> ids = new LinkedList<>();
		while (it.hasNext()) {
			ids.add(it.next().getId());
		}
		assertEquals(Arrays.asList("r", "b", "c"), ids);
		// After the end this iterator gives null instead of throwing.
		assertNull(it.next());
	}

	@Test
	public void graphReturnsEachNodeOnceOnCycles() {
		Node a = new Node("a");
		Node c = new Node("c", a, new Node("d"));
		Node b = new Node("b", c);
		// The edges a->b, a->c, b->c, c->a and c->d form the cycle a->b->c->a.
		a.next.add(b);
		a.next.add(c);
		// DFS reaches c through b, and BFS reaches b and c from a; both revisit a and still give
		// each node once.
		assertEquals("abcd", walk(new NodeGraphIterator(a)));
		assertEquals("abcd", walk(new NodeGraphIterator(a, IteratorType.BFS)));
	}

	@Test
	public void graphSkipChildrenDoesNotFollowTheLastNode() {
		Node c = new Node("c");
		Node b = new Node("b", c);
		// The graph is the chain a -> b -> c.
		Node a = new Node("a", b);
		NodeGraphIterator it = new NodeGraphIterator(a);
		it.next();
		it.next();
		assertTrue(it.hasNext());
		// b was the last node returned, so c is never followed, even though hasNext() had already
		// found it.
		it.skipChildren();
		assertFalse(it.hasNext());
	}
}
