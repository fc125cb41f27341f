// Stand-in for Brigadier's CommandDispatcher: holds the command tree, parses input against it and runs the matched command.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    /** The node a parse ended on and the arguments read on the way there. */
    private record Match<S>(CommandNode<S> node, Map<String, Object> arguments) {}

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public RootCommandNode<S> getRoot() {
        return root;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Match<S> match = parseChildren(root, reader, source, new HashMap<>());
        return match.node().getCommand().run(new CommandContext<>(source, match.arguments()));
    }

    /**
     * Tries the children of node that the source may use (literals first) at the reader's cursor
     * and follows the first one that leads to a runnable command. When none does, the error that
     * got furthest into the input is thrown.
     */
    private Match<S> parseChildren(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments)
            throws CommandSyntaxException {
        int start = reader.getCursor();
        List<CommandNode<S>> children = new ArrayList<>(node.getChildren());
        // Literals are tried first, but Brigadier tries no argument node at a level where a
        // literal matches the next word; this stub falls back to the arguments when the literal's
        // path fails.
        children.sort(Comparator.comparingInt(child -> child instanceof LiteralCommandNode ? 0 : 1));
        CommandSyntaxException furthest = null;
        for (CommandNode<S> child : children) {
            if (!child.canUse(source)) {
                continue;
            }
            reader.setCursor(start);
            Map<String, Object> childArguments = new HashMap<>(arguments);
            try {
                if (child.parse(reader, childArguments)) {
                    return continueAfter(child, reader, source, childArguments);
                }
            } catch (CommandSyntaxException e) {
                if (furthest == null || e.getCursor() > furthest.getCursor()) {
                    furthest = e;
                }
            }
        }
        if (furthest != null) {
            throw furthest;
        }
        throw new CommandSyntaxException("Unknown or incomplete command", reader.getString(), start);
    }

    /** After a node has read its part: stop there at the end of input, otherwise step over one space into its children. */
    private Match<S> continueAfter(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments)
            throws CommandSyntaxException {
        if (!reader.canRead()) {
            if (node.getCommand() == null) {
                throw new CommandSyntaxException("Unknown or incomplete command", reader.getString(), reader.getCursor());
            }
            return new Match<>(node, arguments);
        }
        if (reader.peek() != ' ') {
            throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data",
                    reader.getString(), reader.getCursor());
        }
        reader.skip();
        if (!reader.canRead()) {
            throw new CommandSyntaxException("Unknown or incomplete command", reader.getString(), reader.getCursor());
        }
        return parseChildren(node, reader, source, arguments);
    }
}
