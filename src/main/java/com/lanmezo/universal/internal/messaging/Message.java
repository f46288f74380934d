/*
 * Models chat messages of two kinds, incoming and outgoing, which can only be created through the
 * nested builders because the constructors are private. Each builder collects a timestamp, uid and
 * content through chained setters. build() then creates the matching subclass and copies in its
 * extra flag: read for incoming, success for outgoing. Timestamp, uid and content are final once
 * built, but the two flags can still be changed afterwards.
 */
package com.lanmezo.universal.internal.messaging;

public abstract class Message
{
    /**
     * Entry point for received messages; the builder's read flag defaults to false.
     */
    public static Builder.Incoming newIncomingMessage()
    {
        return new Builder.Incoming();
    }

    /**
     * Entry point for sent messages; success defaults to false unless it is set.
     */
    public static Builder.Outgoing newOutgoingMessage()
    {
        return new Builder.Outgoing();
    }

    protected final long timestamp;
    protected final String content;
    protected final String uid;

    /**
     * Private, so only classes nested in Message can extend it, and instances come only from the
     * builders.
     */
    private Message(long timestamp, String uid, String content)
    {
        this.timestamp = timestamp;
        this.uid = uid;
        this.content = content;
    }

    public long timestamp()
    {
        return timestamp;
    }

    public String uid()
    {
        return uid;
    }

    public String content()
    {
        return content;
    }

    public static abstract class Builder
    {
        /**
         * Defaults to the moment the builder is created, not when build() runs, so a builder built
         * later keeps that earlier time unless timestamp() is called.
         */
        protected long timestamp = System.currentTimeMillis();
        protected String content;
        protected String uid;

        public Builder timestamp(long timestamp)
        {
            this.timestamp = timestamp;
            return this;
        }

        public Builder uid(String uid)
        {
            this.uid = uid;
            return this;
        }

        public Builder content(String content)
        {
            this.content = content;
            return this;
        }

        public abstract Message build();

        /**
         * Each setter is overridden with a covariant return type, so a chain such as
         * content(...).read(true) keeps the Incoming type and its extra method.
         */
        public final static class Incoming extends Builder
        {
            private boolean read = false;

            @Override
            public Incoming timestamp(long timestamp)
            {
                super.timestamp(timestamp);
                return this;
            }

            @Override
            public Incoming uid(String uid)
            {
                super.uid(uid);
                return this;
            }

            @Override
            public Incoming content(String content)
            {
                super.content(content);
                return this;
            }

            public Incoming read(boolean read)
            {
                this.read = read;
                return this;
            }

            @Override
            public Message.Incoming build()
            {
                // The flag is set after construction because the constructor takes only the shared
                // fields. The private field is reachable here because both classes are nested in
                // Message.
                Message.Incoming message = new Message.Incoming(timestamp, uid, content);
                message.read = read;
                return message;
            }
        }

        public final static class Outgoing extends Builder
        {
            private boolean success;

            @Override
            public Outgoing timestamp(long timestamp)
            {
                super.timestamp(timestamp);
                return this;
            }

            @Override
            public Outgoing uid(String uid)
            {
                super.uid(uid);
                return this;
            }

            @Override
            public Outgoing content(String content)
            {
                super.content(content);
                return this;
            }

            public Outgoing success(boolean success)
            {
                this.success = success;
                return this;
            }

            @Override
            public Message.Outgoing build()
            {
                Message.Outgoing message = new Message.Outgoing(timestamp, uid, content);
                message.success = success;
                return message;
            }
        }
    }

    public final static class Outgoing extends Message
    {
        /**
         * Unlike timestamp, uid and content, this flag can be changed after creation through
         * success(boolean).
         */
        private boolean success;

        private Outgoing(long timestamp, String uid, String content)
        {
            super(timestamp, uid, content);
        }

        public boolean isSuccess()
        {
            return success;
        }

        public void success(boolean success)
        {
            this.success = success;
        }
    }

    public final static class Incoming extends Message
    {
        /**
         * Copied from the builder at creation, and changed later through read(boolean), as the
         * dialog does for each received message it shows.
         */
        private boolean read = false;

        private Incoming(long timestamp, String uid, String content)
        {
            super(timestamp, uid, content);
        }

        public boolean isRead()
        {
            return read;
        }

        public void read(boolean read)
        {
            this.read = read;
        }

        @Override
        public String toString()
        {
            return "Incoming{" +
                    "timestamp=" + timestamp +
                    ", content='" + content + '\'' +
                    ", uid='" + uid + '\'' +
                    ", read=" + read +
                    '}';
        }
    }
}
