/*
 * Holds the ID text field and the add-friend button of one RecyclerView row, looked up once when
 * the row view is created.
 */
package com.tortaria.game;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

class EnterIdHolder extends RecyclerView.ViewHolder {

    EditText etId;
    ImageButton btnAdd;

    EnterIdHolder(@NonNull View itemView) {
        super(itemView);

        etId = itemView.findViewById(R.id.et_id);
        btnAdd = itemView.findViewById(R.id.btn_add_friend);
    }

}
