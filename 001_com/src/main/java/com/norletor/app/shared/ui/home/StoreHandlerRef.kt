package com.norletor.app.shared.ui.home

import com.norletor.app.shared.store.AppDataStore

/** Ссылка на обработчик ввода хранилища. */
internal fun storeInputHandler(store: AppDataStore): (String) -> Unit = store::applyInput
