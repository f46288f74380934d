/*
 * Feeds a RecyclerView with chat messages kept in a list that only grows at its end, and binds
 * each message to a single TextView layout. addMessage and addMessages append to the list and
 * report the inserted range, so the list animates and registered observers can react. Click and
 * long-click callbacks set on the adapter are handed to each holder when it binds, and the holder
 * clears them when it is recycled. Incoming messages are aligned to the start in the layout's
 * default color, and outgoing ones to the end in a dedicated color.
 */
package com.lanmezo.universal.internal.messaging;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanmezo.universal.R;

import java.util.ArrayList;
import java.util.List;

public class MessagesAdapter extends RecyclerView.Adapter<MessagesAdapter.MessageViewHolder>
{
    private final List<Message> messages = new ArrayList<>();
    private OnMessageClickListener onMessageClickListener;
    private OnMessageLongClickListener onMessageLongClickListener;

    /**
     * Callbacks are read at bind time, so holders bound before a call keep the callback they were
     * given.
     */
    void setOnMessageClickListener(OnMessageClickListener onMessageClickListener)
    {
        this.onMessageClickListener = onMessageClickListener;
    }

    void setOnMessageLongClickListener(OnMessageLongClickListener onMessageLongClickListener)
    {
        this.onMessageLongClickListener = onMessageLongClickListener;
    }

    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        final Context context = parent.getContext();
        // The view type is the layout resource id itself, so it can be inflated directly.
        final View view = LayoutInflater.from(context).inflate(viewType, parent, false);
        MessageViewHolder viewHolder = null;
        // getItemViewType returns this id for every non-null message.
        if (viewType == MessageViewHolder.LAYOUT)
        {
            viewHolder = new MessageViewHolder(view);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(MessageViewHolder holder, int position)
    {
        holder.onBind(messages.get(position), onMessageClickListener, onMessageLongClickListener);
    }

    @Override
    public void onViewRecycled(MessageViewHolder holder)
    {
        super.onViewRecycled(holder);
        // Drops the callbacks, the text and the message reference, so the recycled holder keeps
        // nothing from its last position.
        holder.onUnbind();
    }

    @Override
    public int getItemCount()
    {
        return messages.size();
    }

    @Override
    public int getItemViewType(int position)
    {
        Message message = getItem(position);
        return message != null ? MessageViewHolder.LAYOUT : -1;
    }

    private Message getItem(int i)
    {
        return messages.get(i);
    }

    void addMessages(List<Message> messages)
    {
        if (messages.isEmpty())
        {
            return;
        }
        // Inserted items start at the old size: with 3 messages held and 2 added, positions 3 and
        // 4 are reported.
        int positionStart = this.messages.size();
        this.messages.addAll(messages);
        notifyItemRangeInserted(positionStart, messages.size());
    }

    void addMessage(Message message)
    {
        this.messages.add(message);
        // The new message is last, so after the add its position is size - 1.
        notifyItemInserted(messages.size() - 1);
    }

    static class MessageViewHolder extends RecyclerView.ViewHolder
    {
        /**
         * Also serves as the view type returned by getItemViewType.
         */
        final static int LAYOUT = R.layout.universal_item_message;

        protected final TextView text;
        /**
         * Captured from the inflated layout so an incoming message can restore it after the holder
         * has shown an outgoing one.
         */
        private final int defaultTextColor;
        protected Message message;
        private OnMessageClickListener onMessageClickListener;
        private OnMessageLongClickListener onMessageLongClickListener;

        /**
         * One listener instance per holder, reused across binds; it reads the holder's current
         * message and callback at click time.
         */
        private View.OnClickListener onClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A holder with no adapter position (NO_POSITION) is skipped, because its message
                // may no longer match its place in the list.
                if (message != null && onMessageClickListener != null && getAdapterPosition() != RecyclerView.NO_POSITION && text.getSelectionStart() == -1 && text.getSelectionEnd() == -1)
                {
                    // We don't accept clicks on selected text
                    onMessageClickListener.onMessageClick(message, MessageViewHolder.this);
                }
            }
        };

        private View.OnLongClickListener onLongClickListener = new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                // Returning false leaves the long press unhandled, so default handling goes on.
                if (message != null && onMessageLongClickListener != null && getAdapterPosition() != RecyclerView.NO_POSITION && text.getSelectionStart() == -1 && text.getSelectionEnd() == -1)
                {
                    // We don't accept clicks on selected text
                    return onMessageLongClickListener.onMessageLongClick(message, MessageViewHolder.this);
                }
                return false;
            }
        };

        MessageViewHolder(View view)
        {
            super(view);
            // The layout's root view must be a TextView, or this cast fails.
            text = (TextView)view;
            defaultTextColor = text.getCurrentTextColor();
        }

        protected void onBind(Message message, OnMessageClickListener onMessageClickListener, OnMessageLongClickListener onMessageLongClickListener)
        {
            this.message = message;
            this.text.setText(message.content());
            // onUnbind has already cleared any listeners set by an earlier bind, so a null
            // callback here leaves the view with none.
            if (onMessageClickListener != null)
            {
                text.setOnClickListener(onClickListener);
                this.onMessageClickListener = onMessageClickListener;
            }
            if (onMessageLongClickListener != null)
            {
                text.setOnLongClickListener(onLongClickListener);
                this.onMessageLongClickListener = onMessageLongClickListener;
            }
            // Gravity and color are set on every bind because a recycled holder may still carry
            // the other kind's style.
            if (message instanceof Message.Incoming)
            {
                text.setGravity(Gravity.START);
                text.setTextColor(defaultTextColor);
            }
            else
            if (message instanceof Message.Outgoing)
            {
                text.setGravity(Gravity.END);
                text.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.universal_messages_outgoing_text));
            }
        }

        void onUnbind()
        {
            // Guarded by the stored callbacks, so a view that was bound without listeners is not
            // touched.
            if (onMessageClickListener != null)
            {
                text.setOnClickListener(null);
                onMessageClickListener = null;
            }
            if (onMessageLongClickListener != null)
            {
                text.setOnLongClickListener(null);
                onMessageLongClickListener = null;
            }
            text.setText(null);
            message = null;
        }
    }

    public interface OnMessageClickListener
    {
        void onMessageClick(Message message, MessageViewHolder messageViewHolder);
    }

    public interface OnMessageLongClickListener
    {
        boolean onMessageLongClick(Message message, MessageViewHolder messageViewHolder);
    }
}
